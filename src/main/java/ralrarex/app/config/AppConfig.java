/*
 * Holds app-wide static settings and builds the service addresses. initUrls fills the URL fields
 * from fixed strings and appends the URL-encoded package signature to two of them, so those fields
 * are null until it runs. gate posts the package name, masked with a random key, together with a
 * mode number, and returns the response bytes; a static flag stops overlapping calls. The rest
 * covers resource-name mapping, the platform property, billing addresses and info or error
 * dialogs.
 */
package ralrarex.app.config;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;

import ralrarex.android.io.HttpClient;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.util.Base64Codec;
import ralrarex.android.util.BigEndianCodec;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.XorCipher;

public final class AppConfig {

    public static int initState;

    /**
     * Maps .gif to .png and .mld to .ogg, so title.gif becomes title.png; names with neither
     * suffix are returned unchanged.
     */
    public static String toAndroidResource(String name) {
        return StringUtil.replace(StringUtil.replace(name, ".gif", ".png"), ".mld", ".ogg");
    }

    public static void initUrls() {
        // The underscore is at index 5, so the part before it is "apart".
        int split = "apart_android_ja".indexOf('_');
        String updateName = ((split != -1) ? "apart_android_ja".substring(0, split) : "apart_android_ja");

        jarUrl = "http://portal.example/j7hjT4ua/gm85/apart_android_ja.jar";
        // dirUrl is jarUrl up to and including its last slash, and saveUrl is built on that
        // directory.
        StringBuilder builder = new StringBuilder(jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1));
        String dirUrl = builder.toString();
        StringBuilder hostBuilder = new StringBuilder(builder.substring(0, builder.indexOf("/", 7)));
        hostBuilder.append("/");
        String baseUrl = hostBuilder.toString();

        builder.setLength(0);
        builder.append(dirUrl).append("save.php?uid=1&sid=PL91&pid=85");
        saveUrl = builder.toString();

        jarUrl = "http://portal.example/j7hjT4ua/gm85/apart_android_ja.jar";
        builder.setLength(0);
        builder.append(Localizer.isJapanese() ? "http://portal.example/android/?pid=85&from=on50"
                : "http://portal.example/android/en/?pid=85&from=on50");
        homeUrl = builder.toString();
        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/ranking.php?&pid=85");
        rankingUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/regist_score.php?&pid=85");
        registScoreUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/get_score.php?&pid=85");
        getScoreUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/counter.php?&pid=85");
        counterUrl = builder.toString();

        builder.setLength(0);
        // The single-argument URLEncoder.encode uses the platform default encoding.
        builder.append("http://cgi.service.example/android/cgi/make_userid.php?&pid=85&si=").append(
                URLEncoder.encode(getSignature()));
        makeUserIdUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/get_my_ranking.php?&pid=85");
        getMyRankingUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/regist_market_purchase.php?&pid=85");
        registMarketPurchaseUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/friend/regist_friend.php?&pid=85&si=").append(
                URLEncoder.encode(getSignature()));
        registFriendUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/friend/friend_get.php?&pid=85");
        friendGetUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/friend/friend_search.php?&pid=85");
        friendSearchUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/friend/friend_apply.php?&pid=85");
        friendApplyUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/friend/friend_approve.php?&pid=85");
        friendApproveUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/friend/friend_refuse.php?&pid=85");
        friendRefuseUrl = builder.toString();

        builder.setLength(0);
        builder.append("http://cgi.service.example/android/cgi/friend/friend_random.php?&pid=85");
        friendRandomUrl = builder.toString();

    }

    /**
     * Guards gate: a call made while another is in progress returns null without sending. The
     * finally block clears it even when the request throws.
     */
    private static boolean downloading = false;

    /**
     * Sends no extra parameter, since data is used only in mode 5.
     */
    public static byte[] gate(int n) throws IOException {
        return gate(n, "");
    }

    // Sends the package name XOR-ed with a random key; the key travels Base64-encoded in the query.
    private static byte[] gate(int n, String data) throws IOException {
        byte[] bs;
        if (downloading)
            bs = null;
        else
            try {
                downloading = true;
                byte[] packageName = IApplication.getInstance().getPackageName().getBytes();
                // Four random bytes are written in big-endian order. Each byte is replaced by its
                // absolute value, giving 0 to 127, except -128, which casts back to -128.
                byte[] key = BigEndianCodec.writeInt(new SecureRandom().nextInt(), new byte[4]);
                for (int i = 0; i < key.length; i++) {
                    key[i] = (byte) (Math.abs(key[i]));
                }
                XorCipher.xorInPlace(packageName, key);
                String payload = Base64Codec.encode(packageName);
                String encodedKey = URLEncoder.encode(Base64Codec.encode(key));
                // In mode 5 the data string is appended as given, without URL encoding.
                if (n == 5) {
                    bs = HttpClient.request("http://score.portal.example/android/apart/php/gate.php?key=" + encodedKey
                            + "&mode=" + n + "&param=" + data, payload.getBytes(), false);
                } else {
                    bs = HttpClient.request("http://score.portal.example/android/apart/php/gate.php?key=" + encodedKey
                            + "&mode=" + n,
                            payload.getBytes(), false);
                }
            } finally {
                downloading = false;
            }
        return bs;
    }

    private static String platformName;

    /**
     * The first non-null lookup is cached; a null result is not cached, so the property is read
     * again on the next call.
     */
    public static String getPlatform() {
        if (platformName == null) {
            IApplication app = IApplication.getInstance();
            String platform = IApplication.getProperty("microedition.platform");
            platformName = platform;
        }
        return platformName;
    }

    public static boolean enabled = true;
    public static int loadCount = 0;
    public static String jarUrl;
    public static String rankingUrl;
    public static String registScoreUrl;
    public static String getMyRankingUrl;
    public static String makeUserIdUrl;
    public static String getScoreUrl;
    public static String counterUrl;
    public static String saveUrl;
    public static String friendApplyUrl;
    public static String friendApproveUrl;
    public static String friendRefuseUrl;
    public static String friendRandomUrl;
    public static String registMarketPurchaseUrl;
    public static String homeUrl;
    public static String registFriendUrl;
    public static String friendGetUrl;
    public static String friendSearchUrl;
    public static String carrierId = "NULLGWDOCOMO";
    public static boolean adsEnabled = true;
    public static boolean debugMode = false;
    public static boolean testMode = false;
    /**
     * Computed once when the class loads: false only when Build.MODEL contains SC-02C.
     */
    public static final boolean isStandardModel = Build.MODEL.indexOf("SC-02C") == -1;
    public static String pendingMessage = "";

    public static String rankingBaseUrl = "http://score.portal.example/android/apart/ranking/";

    public static String counterBaseUrl = "http://score.portal.example/android/apart/counter/";

    public static String policyUrl = "http://portal.example/android/policy/app_gm85_kiyaku.html";

    public static String faqUrl = "http://portal.example/android/faq/faq_gm85.html#billing";

    private static boolean[] flags = null;

    /** Billing addresses: 0 is the status text (ver=, state_jp=, state_en=), 1 the item catalogue. */
    public static String getAddress(int n) {
        // Any n other than 0, including negative values, gives the item catalogue address.
        return "http://cgi.service.example/android/cgi/" + (n == 0 ? "billing_status.php" : "billing_item.php") + "?&pid=85";
    }


    /**
     * Shows a kind-1 dialog titled INFO; the result of show is ignored.
     */
    public static void showInfo(String text) {
        MessageDialog dialog = new MessageDialog(1, "INFO");

        dialog.setMessage(text);
        dialog.show();
    }

    /**
     * Shows a kind-2 dialog titled ERROR; the result of show is ignored.
     */
    public static void showError(final String text) {
        final MessageDialog dialog = new MessageDialog(2, "ERROR");

        dialog.setMessage(text);
        dialog.show();
    }

    /**
     * Returns the first signing certificate as a character string. It returns null when the
     * package lookup fails (after printing the stack trace) or when there are no signatures.
     */
    private static String getSignature() {
        PackageManager pm = IApplication.getInstance().getPackageManager();
        String signature = null;
        try {
            PackageInfo info = pm.getPackageInfo(IApplication.getInstance().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                signature = info.signatures[0].toCharsString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return signature;
    }

}
