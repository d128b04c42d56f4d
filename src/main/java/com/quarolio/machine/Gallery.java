package com.quarolio.machine;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Puts a downloaded image or video into the phone's gallery. */
public final class Gallery {
    private Gallery(){}

    /** The saved item's Uri or path, or "" when it is no image or video or could not be saved. */
    static String save(Context c,File f,String name){
        String mime=Dl.mime(name);
        boolean video=mime.startsWith("video/");
        if(!video && !mime.startsWith("image/")) return "";
        try{
            if(Build.VERSION.SDK_INT>=29){
                ContentValues v=new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME,name);
                v.put(MediaStore.MediaColumns.MIME_TYPE,mime);
                v.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_PICTURES);
                Uri u=c.getContentResolver().insert(video?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI,v);
                if(u==null) return "";
                try(OutputStream o=c.getContentResolver().openOutputStream(u)){ copy(f,o); }
                return u.toString();
            }
            if(c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) return "";
            File d=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            d.mkdirs();
            File out=Dl.free(d,name);
            try(OutputStream o=new FileOutputStream(out)){ copy(f,o); }
            MediaScannerConnection.scanFile(c,new String[]{out.getPath()},new String[]{mime},null);
            return out.getPath();
        }catch(Exception e){ return ""; }
    }

    private static void copy(File f,OutputStream o) throws Exception{
        try(InputStream in=new FileInputStream(f)){ byte[] b=new byte[65536]; int n; while((n=in.read(b))>0) o.write(b,0,n); }
    }
}
