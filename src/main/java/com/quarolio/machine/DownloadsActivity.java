package com.quarolio.machine;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/** The downloads folder, newest first; a tap opens the file. */
public class DownloadsActivity extends Activity {
  private int dp(float v) { return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(16), dp(16), dp(16), dp(16));
    list.setBackgroundColor(Color.parseColor("#0B1220"));
    list.addView(row(PushService.t3(this, "下载列表", "Danh sách tải về", "Downloads"), 20, "#FFFFFF"));
    File[] files = Dl.dir(this).listFiles(File::isFile);
    if (files == null || files.length == 0)
      list.addView(row(PushService.t3(this, "还没有下载的文件", "Chưa có tệp nào", "No downloads yet"), 15, "#CBD5E1"));
    else {
      Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
      int lang = PushService.lang(this);
      for (File f : files) {
        TextView t = row(f.getName() + "\n" + Dl.human(f.length()), 15, "#E7EEFB");
        t.setOnClickListener(v -> Dl.open(this, f, lang));
        list.addView(t);
      }
    }
    ScrollView sv = new ScrollView(this);
    sv.setFillViewport(true);
    sv.addView(list);
    setContentView(sv);
  }

  private TextView row(String text, int sp, String color) {
    TextView t = new TextView(this);
    t.setText(text); t.setTextColor(Color.parseColor(color)); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setPadding(0, dp(10), 0, dp(10));
    return t;
  }
}
