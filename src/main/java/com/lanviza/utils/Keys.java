/*
 * Central store of string constants: map and intent keys, metric and option names, thread names
 * and other text, all exposed as public static final fields of one class. The plain literals are
 * compile-time constants. The encoded fields are produced by running rot13 over their literal when
 * the class is first initialized, and the upper-case aliases then copy references to those
 * results. Static fields initialize top to bottom, so that order matters: rot13 is a static method
 * and may be called from any initializer, but an alias only sees a value declared above it.
 * firstLine is a small independent helper for trimming multi-line text.
 */
package com.lanviza.utils;

/**
 * Every field is public, static and final, so values are shared by all callers and cannot be
 * reassigned, and the class holds no per-instance state.
 */
public class Keys {

    /**
     * A literal like this is a compile-time constant, so Java copies its value into every class
     * that reads it at compile time; after changing one, those classes must be rebuilt or they
     * keep the old text.
     */
    public static final String buildExpiredAction = "com.lanviza.buildExpired";
    /**
     * Stored exactly as written: unlike the encoded fields further down, it is not passed through
     * rot13 when the class loads, so readers receive this literal text.
     */
    public static final String encodedC = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";

    /**
     * These names must be used with the exact spelling given, including the abbreviated utime and
     * stime, since any lookup by key compares whole strings.
     */
    public static final String taskNameKey = "taskName";
    public static final String packageNameKey = "packageName";
    public static final String classNameKey = "className";
    public static final String iconKey = "icon";
    public static final String userTimeKey = "utime";
    public static final String systemTimeKey = "stime";
    public static final String threadsKey = "threads";
    public static final String stateKey = "state";

    /**
     * Thread names share one prefix, which lets every thread started under these names be picked
     * out together in a thread listing; more such names follow further down.
     */
    public static final String recorderThreadName = "lanviza-recorder";
    public static final String screenshotHandlerThreadName = "lanviza-screenshot-handler";

    /**
     * Names ending in Metric and Option share one style of lowercase, hyphenated tokens; the
     * suffix on the field name is the only thing separating the two kinds here.
     */
    public static final String logcatMetric = "logcat";
    public static final String sessionLengthMetric = "session-length";
    public static final String networkMetric = "network";
    public static final String batteryMetric = "battery";
    public static final String memoryMetric = "memory";
    public static final String micMetric = "mic";
    public static final String recordAudioOption = "record-audio";
    public static final String anonymousOption = "anonymous";
    public static final String phoneSignalMetric = "phone-signal";
    public static final String shakeOption = "shake";
    public static final String screenshotIntervalOption = "screenshot-interval";
    public static final String videoOption = "video";
    public static final String videoWifiOption = "video=wifi";
    public static final String videoQualityOption = "video-quality";
    public static final String videoOnlyWifiOption = "video-only-wifi";
    public static final String dataOnlyWifiOption = "data-only-wifi";
    public static final String videoFrontCameraOption = "video-front-camera";
    public static final String hideUserInputOption = "hide-user-input";
    public static final String recordOnBackgroundOption = "record-on-background";
    public static final String verifyEmailOption = "verify-email";
    public static final String anrOption = "anr";
    public static final String userInteractionsOption = "user-interactions";
    /**
     * These three names, like the two metric-list names further down, keep the x- prefix as part
     * of the value, so matching must include it.
     */
    public static final String invalidateViewOnScreenshotOption = "x-invalidate-view-on-screenshot";
    public static final String invalidateNativescriptOption = "x-invalidate-nativescript";
    public static final String invalidateAppbarOption = "x-invalidate-appbar";
    public static final String maxShakesAllowedOption = "max-shakes-allowed";

    public static final String backgroundTimerThreadName = "lanviza-background-timer";
    public static final String eventManagerThreadName = "lanviza-event-manager";
    public static final String backgroundUploaderThreadName = "lanviza-background-uploader";

    /**
     * These keys are camelCase, unlike the hyphenated option names above; both styles coexist in
     * this class, so the field's value, not its group, decides the spelling to use.
     */
    public static final String downloadUrlKey = "downloadUrl";
    public static final String upgradeUrlKey = "upgradeUrl";
    public static final String appNameKey = "appName";
    public static final String newVersionKey = "newVersion";
    public static final String codeKey = "code";
    public static final String failKey = "fail";
    public static final String okKey = "ok";
    public static final String isUpgradeMandatoryKey = "isUpgradeMandatory";

    public static final String cpuMetric = "cpu";
    public static final String gpsMetric = "gps";
    public static final String wifiMetric = "wifi";
    public static final String viewtreeOption = "viewtree";
    public static final String textOnScreenOption = "text-on-screen";

    public static final String disableFeedbackFooterOption = "disable-feedback-footer";
    /**
     * enableCrashReporter and enableFeedbackForm break the hyphenated pattern of their neighbours,
     * and their values must be used exactly as written.
     */
    public static final String enableCrashReporterOption = "enableCrashReporter";
    public static final String enabledMetricsOption = "x-enabled-metrics";
    public static final String disabledMetricsOption = "x-disabled-metrics";
    public static final String disableVideoRecordingOption = "disable-video-recording";
    public static final String enableFeedbackFormOption = "enableFeedbackForm";
    public static final String ignoreAutoUpdateOption = "ignore-auto-update";

    /**
     * Each of these keys carries the same prefix and hyphen, which keeps them apart from the bare
     * keys above.
     */
    public static final String stacktraceKey = "lanviza-stacktrace";
    public static final String lastScreenshotKey = "lanviza-last-screenshot";
    public static final String screenshotParamsKey = "lanviza-screenshot-params";
    public static final String lastViewnodeKey = "lanviza-last-viewnode";
    public static final String feedbackKey = "lanviza-feedback";
    public static final String eventsKey = "lanviza-events";

    // encoded constants
    private static final String encodedCp = rot13("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");
    /**
     * rot13 runs on each of these during class initialization, so none is a compile-time constant:
     * callers read the decoded result from this class at run time instead of inlining it, and a
     * change here needs only this class rebuilt.
     */
    public static final String encodedA = rot13("erfbyirqVagragNpgvivgvrf");
    public static final String encodedB = rot13("vagragPngrtbel");
    public static final String encodedC2 = rot13("vagragRkgen");
    public static final String encodedD = rot13("grfgsnvel.frffvba.nqqRiragf");
    public static final String encodedE = rot13("grfgsnvel.frffvba.nqqFperrafubg");
    public static final String encodedF = rot13("grfgsnvel.frffvba.nqqRapelcgrqFperrafubg");
    public static final String encodedG = rot13("grfgsnvel.frffvba.nqqOhvyqVasb");
    public static final String encodedH = rot13("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public static final String encodedI = rot13("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public static final String encodedJ = rot13("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public static final String encodedK = rot13("grfgsnvel.frffvba.nqqNabalzbhfHfreSrrqonpx");
    public static final String encodedL = rot13("grfgsnvel.frffvba.fgnegFrffvba");
    public static final String encodedM = rot13("grfgsnvel.frffvba.erfhzrFrffvba");
    public static final String encodedN = rot13("grfgsnvel.frffvba.frgHfreQngn");
    public static final String encodedO = rot13("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
    public static final String encodedP = rot13("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");
    public static final String encodedQ = rot13("grfgsnvel.frffvba.nggnpuSvyr");
    public static final String encodedR = rot13("grfgsnvel.frffvba.trgQvfgevohgvbaFgnghf");
    public static final String encodedS = rot13("/flfgrz/ova/ybtpng -i hfrp");
    public static final String encodedT = rot13("/flfgrz/ova/ybtpng -i gvzr");
    public static final String encodedU = rot13("flfgrz/ova/ybtpng --uryc");
    public static final String encodedV = rot13("ABGVPR");
    public static final String encodedW = rot13("Guvf ohvyq unf rkcverq.");
    public static final String encodedX = rot13("Hcqngr Erdhverq");
    public static final String encodedY = rot13("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");
    public static final String encodedZ = rot13("Rkvg");
    public static final String encodedB2 = rot13("pbz.grfgsnvel.grezfNccebirq");
    public static final String encodedD2 = rot13("Fubjvat ohvyq rkcverq qvnybt");
    public static final String encodedE2 = rot13("Fubjvat hctnqr erdhverq qvnybt");
    public static final String encodedF2 = rot13("Pbhyqa'g pnyy znva npgvivgl");
    public static final String encodedG2 = rot13("Srrqonpx");
    public static final String encodedH2 = rot13("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");
    public static final String encodedI2 = rot13("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    public static final String encodedJ2 = rot13("pbz.grfgsnvel.vagrag.rkgen.hgpgvzrfgnzc");
    public static final String encodedK2 = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");
    public static final String encodedL2 = rot13("com.lanviza.intent.extra.disableFooter");
    public static final String encodedM2 = rot13("pbz.grfgsnvel.vagrag.rkgen.nggevohgrf");
    public static final String encodedN2 = rot13("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
    public static final String encodedO2 = rot13("pbz.grfgsnvel.vagrag.rkgen.hfreVq");
    public static final String encodedP2 = rot13("pbz.grfgsnvel.vagrag.rkgen.freireRaqcbvag");
    public static final String encodedQ2 = rot13("pbz.grfgsnvel.vagrag.rkgen.fperraAnzr");
    public static final String encodedR2 = rot13("pbz.grfgsnvel.vagrag.rkgen.fperrafubgOvgznc");
    public static final String encodedS2 = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxOhaqyrVq");
    public static final String encodedT2 = rot13("pbz.grfgsnvel.vagrag.rkgen.erfgPyvrag");
    public static final String encodedU2 = rot13("pbz.grfgsnvel.vagrag.rkgen.nccGbxra");
    public static final String encodedV2 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.irefvba");
    public static final String encodedW2 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.fubegIrefvba");
    public static final String encodedX2 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.qvfcynlAnzr");
    public static final String encodedY2 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.vqragvsvre");
    public static final String encodedZ2 = rot13("pbz.grfgsnvel.vagrag.rkgen.grfgreVq");
    public static final String encodedAa = rot13("pbz.grfgsnvel.vagrag.rkgen.qrivprQngn");
    public static final String encodedAb = rot13("pbz.grfgsnvel.vagrag.rkgen.cyngsbez");
    public static final String encodedAc = rot13("pbz.grfgsnvel.vagrag.rkgen.svyrfQveCngu");
    public static final String encodedAd = rot13("Fubjvat Cebivqr-Srrqonpx qvnybt");
    public static final String encodedAe = rot13("Fubjvat Cebivqr-Srrqonpx npgvivgl");
    public static final String encodedAf = rot13("Srrqonpx frag fhpprffshyyl");
    public static final String encodedAg = rot13("Srrqonpx qryvirel snvyrq");
    public static final String encodedAh = rot13("Srrqonpx pnapryyrq");
    public static final String encodedAi = rot13("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public static final String encodedAj = rot13("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
    public static final String encodedAk = rot13("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");
    public static final String encodedAl = rot13("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
    public static final String encodedAm = rot13("gbxra");
    public static final String encodedAn = rot13("fgnegGvzr");
    public static final String encodedAo = rot13("senzrjbexf");
    public static final String encodedAp = rot13("qrivprQngn");
    public static final String encodedAq = rot13("vafgnyyreCnpxntrAnzr");
    public static final String encodedAr = rot13("jvsv");
    public static final String encodedAs = rot13("vqragvgl");
    public static final String encodedAt = rot13("qvqYnfgFrffvbaPenfu");
    public static final String encodedAu = rot13("gvzrFvaprYnfgPenfu");
    public static final String encodedAv = rot13("zrgevpf");
    public static final String encodedAw = rot13("pregvsvpngrFvtangher");
    public static final String encodedAx = rot13("rapelcgrq");
    public static final String encodedAy = rot13("ntragIrefvba");
    public static final String encodedAz = rot13("irefvba");
    public static final String encodedAA = rot13("Oynpx fperrafubg, vtabevat..");
    public static final String encodedAB = rot13("Fraqvat fperrafubg sbe npgvivgl: ");
    public static final String encodedAC = rot13("npgvivglAnzr");
    public static final String encodedAD = rot13("sebzNpgvivgl");
    public static final String encodedAE = rot13("vagragGlcr");
    public static final String encodedAF = rot13("vagragNpgvba");
    public static final String encodedAG = rot13("erdhrfgPbqr");
    public static final String encodedAH = rot13("qngn:vzntr/cat;onfr64,");
    public static final String encodedAI = rot13("Jung vf lbhe r-znvy ?");
    public static final String encodedAJ = rot13("Nqq na r-znvy");
    public static final String encodedAK = rot13(".grfgsnvel.perqf");
    public static final String encodedAL = rot13("Na reebe bppheerq, cyrnfr gel ntnva yngre.");
    public static final String encodedAM = rot13("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva.");
    public static final String encodedAN = rot13("Rkprcgvba juvyr qenjvat ivrj gerr");
    public static final String encodedAO = rot13("Rkprcgvba juvyr qenjvat fvatyr ivrj");
    public static final String encodedAP = rot13("Rkprcgvba juvyr gnxvat fperrafubg");
    public static final String encodedBd = rot13("pbz.tbbtyr.nqf.NqIvrj");
    public static final String encodedBe = rot13("pbz.havgl3q.cynlre.HavglCynlre");
    public static final String encodedBf = rot13("wnin.hgvy.pbapheerag.PbapheeragYvaxrqDhrhr");
    public static final String encodedBg = rot13("zFhesnprUbyqre");
    public static final String encodedBh = rot13("pbz.grfgsnvel.syhggre.GrfgsnvelSyhggreCyhtva");
    public static final String encodedBi = rot13("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    public static final String encodedBj = rot13("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public static final String encodedBk = rot13("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");
    public static final String encodedBl = rot13("grfgsnvel.erqverpg.hey");
    public static final String encodedBm = rot13("grfgsnvel.erqverpg.rkcvengvba");
    public static final String encodedBn = rot13("ybpngvba");
    public static final String encodedBo = rot13("rkcvengvba");


    // Names the callers use for the values above.
    public static final String APP_TOKEN = encodedAm;
    /**
     * Each alias copies the reference held by the field it names, so both give the identical
     * string. An alias has to stay below its source field, since static fields are assigned in
     * textual order and the source must already hold its decoded value when the copy is taken.
     */
    public static final String START_TIME = encodedAn;
    public static final String DEVICE_DATA = encodedAp;
    public static final String INSTALLER = encodedAq;
    public static final String WIFI = encodedAr;
    public static final String IDENTITY = encodedAs;
    public static final String LAST_SESSION_CRASHED = encodedAt;
    public static final String LAST_CRASH_AGO = encodedAu;
    public static final String SIGNATURE_HASH = encodedAw;
    public static final String ENCRYPTION = encodedAx;
    public static final String SDK_VERSION = encodedAy;
    public static final String PROTOCOL_VERSION = encodedAz;
    public static final String LOG_NO_BITMAP = encodedAA;
    public static final String KEY_SCREEN_NAME = encodedAC;
    public static final String LOG_SEND_ERROR = encodedAP;
    public static final String CAPTURE_ERROR_MESSAGE = encodedAN;
    public static final String LOG_SHAKE_DIALOG = encodedAd;
    public static final String LOG_OPEN_FEEDBACK = encodedAe;
    public static final String SHAKE_DIALOG_TITLE = encodedG2;
    public static final String SHAKE_DIALOG_MESSAGE = encodedH2;
    /**
     * TIMESTAMP and CURRENT_TIME come from two separate encoded fields with different literals,
     * and rot13 maps different inputs to different outputs, so they are distinct keys, not two
     * names for one.
     */
    public static final String TIMESTAMP = encodedI2;
    public static final String CURRENT_TIME = encodedJ2;
    public static final String FEEDBACK_OPTIONS = encodedK2;
    public static final String SESSION_TOKEN = encodedN2;
    public static final String USER_ID = encodedO2;
    public static final String SCREEN_NAME = encodedQ2;
    public static final String SCREENSHOT = encodedR2;
    public static final String EXTRA_BUNDLE_ID = encodedS2;
    public static final String SERVER_API = encodedT2;
    public static final String APP_VERSION_CODE = encodedV2;
    public static final String APP_VERSION = encodedW2;
    public static final String APP_NAME = encodedX2;
    public static final String TESTER_ID = encodedZ2;
    public static final String DEVICE_INFO = encodedAa;
    public static final String TARGET_VIEW_KEY = encodedBd;
    public static final String UNITY_PLAYER_CLASS = encodedBe;
    public static final String QUEUE_CLASS_NAME = encodedBf;
    public static final String SURFACE_HOLDER_FIELD = encodedBg;
    public static final String FLUTTER_PLUGIN_CLASS = encodedBh;
    public static final String WRAPPING_HOLDER_MESSAGE = encodedBi;
    public static final String WRAPPED_HOLDER_MESSAGE = encodedBj;
    public static final String OUT_OF_MEMORY_MESSAGE = encodedBk;
    public static final String RECORDED_SURFACE_CLASS_NAME = encodedAi;
    public static final String GL_OVERLAY_CLASS_NAME = encodedAj;
    public static final String ENDPOINT = encodedBl;
    public static final String ENDPOINT_EXPIRES = encodedBm;
    public static final String REDIRECT_HOST = encodedBn;
    public static final String REDIRECT_EXPIRES = encodedBo;

    // Plain names with no encoded counterpart.
    public static final String GROUP = "group";
    /**
     * Like GROUP above, these are plain literals and so compile-time constants, unlike the
     * aliases, which are set only when the class initializes.
     */
    public static final String SECURE_VIEW_IDS = "secureViewIds";
    public static final String SESSION_INFO = "sessionInfo";
    public static final String FEEDBACK_CONFIG = "feedbackConfig";
    public static final String BUILD_ID = "buildId";
    public static final String PROJECT_ID = "projectId";


    // rotates ASCII letters by 13 places, leaves other characters unchanged
    static String rot13(String s) {
        // The builder is sized to the input because each char maps to exactly one char, so the
        // output length always equals the input length; a null input fails here with a
        // NullPointerException.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The branches are chained with else so that a letter shifted in one branch is not
            // tested again: without else, a lower-case a would become n, then match the n..z
            // branch and be moved back to a. A shift of 13 in a 26-letter alphabet makes the
            // mapping its own inverse, so applying rot13 twice returns the input.
            if (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'N' && c <= 'Z') c -= 13;
            // Characters outside the four ranges, such as digits, punctuation, spaces and
            // non-ASCII letters, reach this line unchanged; for example "Ab.z" becomes "No.m".
            sb.append(c);
        }
        // An empty input yields an empty string, since the loop body never runs.
        return sb.toString();
    }

    /**
     * Returns the text before the first line feed, or the whole string when it has none: for
     * "abc\ndef" that is "abc", and for "\nx" it is the empty string. A carriage return before the
     * line feed is kept, and null gives the placeholder "(null)" instead of throwing.
     */
    public static String firstLine(String s) {
        if (s == null)
            return "(null)";

        int ix = s.indexOf("\n");
        if (ix == -1)
            return s;

        return s.substring(0, ix);
    }

}
