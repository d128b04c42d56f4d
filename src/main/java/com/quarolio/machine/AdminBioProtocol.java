package com.quarolio.machine;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class AdminBioProtocol {
    private AdminBioProtocol() {}

    public static String trustedOrigin(String url) {
        try {
            URI u = new URI(url);
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getRawUserInfo() != null
                    || (u.getPort() != -1 && u.getPort() != 443)) return "";
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            return (host.equals("erp.example") || host.equals("erp.lan.example"))
                    ? "https://" + host : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean isApprovalPage(String url) {
        try {
            if (trustedOrigin(url).isEmpty()) return false;
            // The raw path must match exactly, so a trailing slash or a percent-encoded variant
            // does not count. The query string is ignored.
            return "/srvapprove.html".equals(new URI(url).getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The ticket must be exactly 64 hex digits, and either case is accepted.
     */
    public static boolean validTicket(String ticket) {
        return ticket != null && ticket.matches("[0-9a-fA-F]{64}");
    }

    public static boolean validChallenge(String challenge) {
        // A challenge must be 43 characters from the base64url alphabet, which is the unpadded
        // length for 32 bytes.
        return challenge != null && challenge.matches("[A-Za-z0-9_-]{43}");
    }

    public static boolean validPurpose(String purpose) {
        return "srv".equals(purpose) || "webupdate".equals(purpose) || "sqlai".equals(purpose);
    }

    public interface BeginKey { void ensureExists() throws Exception; String keyId() throws Exception; }

    /**
     * Makes sure the key exists, then accepts its id only as 64 lowercase hex digits, the form
     * that hex in this class produces.
     */
    public static String prepareBeginKey(BeginKey key) throws Exception {
        key.ensureExists();
        String id = key.keyId();
        if (id == null || !id.matches("[0-9a-f]{64}")) throw new IllegalStateException("本机验证公钥标识无效");
        return id;
    }

    public static String payload(String challenge, String ticket, String origin, String acc, String purpose) {
        // The account must be 1 to 128 characters with no CR or LF. Because fields are separated
        // by newlines, that keeps the signed text at exactly six lines, the version tag followed
        // by challenge, ticket, origin, account and purpose.
        if (!validChallenge(challenge) || !validTicket(ticket) || !origin.equals(trustedOrigin(origin))
                || !validPurpose(purpose) || acc == null || acc.isEmpty() || acc.length() > 128
                || acc.indexOf('\r') >= 0 || acc.indexOf('\n') >= 0)
            throw new IllegalArgumentException("服务器身份验证挑战不完整");
        return "COSD-SRV-BIO-V1\n" + challenge + "\n" + ticket + "\n" + origin + "\n" + acc + "\n" + purpose;
    }

    public static String hex(byte[] data) {
        char[] hex = "0123456789abcdef".toCharArray(); char[] out = new char[data.length * 2];
        // Masking with 255 stops negative bytes from being sign-extended, so (byte)0xAB gives
        // "ab".
        for (int i = 0; i < data.length; i++) { out[i*2] = hex[(data[i] & 255) >>> 4]; out[i*2+1] = hex[data[i] & 15]; }
        return new String(out);
    }

    public static String sha256(byte[] data) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(data)); }
    public static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    public static String alias(String origin, String acc) throws Exception {
        if (trustedOrigin(origin).isEmpty() || acc == null || acc.isEmpty() || acc.length() > 128
                || acc.indexOf('\n') >= 0 || acc.indexOf('\r') >= 0)
            throw new IllegalArgumentException("管理员账号或站点不正确");
        // Only the account is lowercased, so accounts that differ only in case share one key under
        // the same origin. The alias is the fixed prefix followed by 64 hex digits.
        return "minghui_admin_bio_v2_" + sha256(bytes(origin + "\n" + acc.toLowerCase(Locale.ROOT)));
    }
}
