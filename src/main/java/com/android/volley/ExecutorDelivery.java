/*
 * Collects many small, unrelated adapters in one class. Each instance keeps one object in
 * mResponsePoster, and each method casts that field to the type it expects. A method whose cast
 * does not match the stored object throws ClassCastException. The constructors decide what is
 * stored: a Handler is wrapped for Volley response posting, a Bundle is copied for
 * notification-parameter lookups, and other callers pass any object with an id. The notification
 * getters all read through getString, which adds the gcm.notification. fallback. The session
 * methods zza, zzb and zzc share the zzko in the field and a pending flag kept in its zzl config.
 */
package com.android.volley;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.core.util.ObjectsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bolts.Task$4;
import bolts.UnobservedErrorNotifier;
import bolts.UnobservedErrorNotifier$$ExternalSyntheticOutline0;

import com.android.billingclient.api.zzac;
import com.android.billingclient.api.zzbf;
import com.android.billingclient.api.zzf;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser$ImageType;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator$PoolableDigestContainer;
import com.bumptech.glide.load.model.ByteArrayLoader$Converter;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.UriLoader;
import com.bumptech.glide.load.model.UriLoader$LocalUriFetcherFactory;
import com.bumptech.glide.manager.RequestManagerFragment;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.util.pool.FactoryPools$Factory;
import com.google.android.ads.mediationtestsuite.dataobjects.NetworkConfig;
import com.google.android.ads.mediationtestsuite.utils.logging.LogEvent;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.internal.client.zzee;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.nonagon.signalgeneration.zzaa;
import com.google.android.gms.ads.nonagon.signalgeneration.zzam;
import com.google.android.gms.ads.zza;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient$BaseOnConnectionFailedListener;
import com.google.android.gms.internal.ads.zzbzo;
import com.google.android.gms.internal.ads.zzfve;
import com.google.android.gms.internal.measurement.zzos;
import com.google.android.gms.internal.measurement.zzqr;
import com.google.android.gms.internal.play_billing.zzu;
import com.google.android.gms.measurement.internal.zzeh;
import com.google.android.gms.measurement.internal.zzeu;
import com.google.android.gms.measurement.internal.zzfj;
import com.google.android.gms.measurement.internal.zzge;
import com.google.android.gms.measurement.internal.zzij;
import com.google.android.gms.measurement.internal.zzko;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.firebase.auth.internal.GenericIdpActivity;
import com.google.firebase.auth.internal.zzby;
import com.google.firebase.components.ComponentDiscoveryService;
import com.instacart.library.truetime.TrueTimeRx;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.flowable.FlowableEmpty;
import io.reactivex.internal.operators.flowable.FlowableError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;

public final class ExecutorDelivery implements FactoryPools$Factory, ByteArrayLoader$Converter, ModelLoaderFactory, UriLoader$LocalUriFetcherFactory, DataRewinder, RequestManagerTreeNode, LogEvent, InitializationStatus, zzfve, BaseGmsClient$BaseOnConnectionFailedListener, OnApplyWindowInsetsListener, Continuation, Function {
    /**
     * Singleton slot, declared volatile so a value written by one thread is seen by others without
     * locking; nothing in this class assigns it.
     */
    public static volatile ExecutorDelivery INSTANCE;
    // Selects which of the merged behaviours this instance provides.
    public int $r8$classId;
    /**
     * The only per-instance state. Its type depends on the id: for example, an Executor for id 0,
     * a SideSheetBehavior for id 24, and a Bundle for id 28.
     */
    public Object mResponsePoster;

    /**
     * Id-only constructor that seeds the field with an empty container: a HashMap for 8, an
     * ArrayList for 12, a ConcurrentHashMap for 14, and a HashSet for every other id except 2.
     */
    public ExecutorDelivery(int i) {
        this.$r8$classId = i;
        switch (i) {
            case 2:
                // Id 2 leaves the field null, so any method that dereferences it throws
                // NullPointerException on such an instance.
                return;
            case 8:
                this.mResponsePoster = new HashMap();
                return;
            case 12:
                this.mResponsePoster = new ArrayList();
                return;
            case 14:
                this.mResponsePoster = new ConcurrentHashMap();
                return;
            default:
                // getRegisteredVersions reads this default HashSet as a Set.
                this.mResponsePoster = new HashSet();
                return;
        }
    }

    /**
     * Stores the ComponentDiscoveryService class object itself, under id 27.
     */
    public ExecutorDelivery() {
        this(ComponentDiscoveryService.class, 27);
    }

    /**
     * postResponse later casts this wrapper to Executor, so the Handler decides which thread runs
     * delivered responses.
     */
    public ExecutorDelivery(Handler handler) {
        this.$r8$classId = 0;
        this.mResponsePoster = new ExecutorDelivery$1(handler);
    }

    public ExecutorDelivery(Object obj, int i) {
        this.$r8$classId = i;
        this.mResponsePoster = obj;
    }

    /**
     * Copies the mappings, so keys the caller adds or removes afterwards do not change the lookups
     * made here.
     */
    public ExecutorDelivery(Bundle bundle) {
        this.$r8$classId = 28;
        this.mResponsePoster = new Bundle(bundle);
    }

    public ExecutorDelivery(Object obj) {
        this.$r8$classId = 25;
    }

    public ExecutorDelivery(SideSheetBehavior sideSheetBehavior) {
        this.$r8$classId = 24;
        this.mResponsePoster = sideSheetBehavior;
    }

    /**
     * Keeps only the notifier's task, cast to zzu; the notifier itself is not retained.
     */
    public ExecutorDelivery(UnobservedErrorNotifier unobservedErrorNotifier) {
        this.$r8$classId = 4;
        this.mResponsePoster = (zzu) unobservedErrorNotifier.task;
    }

    /**
     * The hidden offset is the parent width; the expanded offset subtracts the child width and
     * inner margin, then clamps at zero. For example, parent 1080, child 400 and margin 16 give
     * 664, while a 1200-wide child gives 0 instead of a negative offset.
     */
    public final int getExpandedOffset() {
        return Math.max(0, getHiddenOffset() - ((SideSheetBehavior) this.mResponsePoster).childWidth - ((SideSheetBehavior) this.mResponsePoster).innerMargin);
    }

    public final int getHiddenOffset() {
        return ((SideSheetBehavior) this.mResponsePoster).parentWidth;
    }

    /**
     * Only the exact string "1" counts, under either the short gcm.n.e key or the long
     * gcm.notification.e key; "true" or an absent key gives false.
     */
    public static boolean isNotification(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e")) || "1".equals(bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification.")));
    }

    /**
     * Drops the six-character "gcm.n." prefix for log messages, so "gcm.n.title" becomes "title";
     * other keys pass through unchanged.
     */
    public static String userFriendlyKey(String str) {
        return str.startsWith("gcm.n.") ? str.substring(6) : str;
    }

    /**
     * Continuation over the stored Uri. When the task fails, the error is logged and the Uri is
     * rebuilt through a builder with no changes.
     */
    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        Uri uri = (Uri) this.mResponsePoster;
        zzby holder = GenericIdpActivity.zzd;
        Uri.Builder buildUpon = uri.buildUpon();
        if (task.isSuccessful()) {
            UnobservedErrorNotifier$$ExternalSyntheticOutline0.m(task.getResult());
            throw null;
        }
        // String.valueOf turns a null exception message into "null", so concat does not throw.
        Log.e("GenericIdpActivity", "Unexpected error getting App Check token: ".concat(String.valueOf(task.getException().getMessage())));
        return buildUpon.build();
    }

    /**
     * True for "1" or any case of "true"; an absent key gives null, which parseBoolean treats as
     * false.
     */
    public final boolean getBoolean(String str) {
        String string = getString(str);
        return "1".equals(string) || Boolean.parseBoolean(string);
    }

    @Override // com.bumptech.glide.load.data.DataRewinder
    public final void cleanup() {
    }

    /**
     * The returned UriLoader uses this instance as its fetcher factory, so its fetches go through
     * build(Uri) below.
     */
    @Override // com.bumptech.glide.load.model.ModelLoaderFactory
    public final ModelLoader build(MultiModelLoaderFactory multiModelFactory) {
        return new UriLoader(this);
    }

    /**
     * Opens the Uri through the ContentResolver held in the field.
     */
    @Override // com.bumptech.glide.load.model.UriLoader.LocalUriFetcherFactory
    public final DataFetcher build(Uri uri) {
        return new FileDescriptorLocalUriFetcher((ContentResolver) this.mResponsePoster, uri, 0);
    }

    /**
     * ByteArrayInputStream reads the array in place rather than copying it, so the caller must not
     * change bytes while the stream is in use.
     */
    @Override // com.bumptech.glide.load.model.ByteArrayLoader.Converter
    public final Object convert(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Resolves a host name to all of its addresses and wraps the result as a Flowable.
     */
    @Override // io.reactivex.functions.Function
    public final Object apply(Object obj) {
        String str = (String) obj;
        Flowable flowable;
        try {
            TrueTimeRx trueTimeRx = TrueTimeRx.RX_INSTANCE;
            InetAddress[] allByName = InetAddress.getAllByName(str);
            int i = Flowable.BUFFER_SIZE;
            if (allByName == null) {
                throw new NullPointerException("items is null");
            }
            int length = allByName.length;
            // Zero and one address get dedicated sources; longer arrays go to the array-based
            // constructor below.
            if (length == 0) {
                flowable = FlowableEmpty.INSTANCE;
            } else if (length == 1) {
                flowable = Flowable.just(allByName[0]);
            } else {
                flowable = new FlowableError(allByName, 1);
            }
        } catch (UnknownHostException e) {
            int i2 = Flowable.BUFFER_SIZE;
            flowable = new FlowableError(new zzac(e, 8), 0);
        }
        return flowable;
    }

    @Override // com.bumptech.glide.load.model.ByteArrayLoader.Converter
    public final Class getDataClass() {
        return InputStream.class;
    }

    @Override // com.google.android.ads.mediationtestsuite.utils.logging.LogEvent
    public final String getEventType() {
        return "show_ad";
    }

    /**
     * Both nullable values are added only when present. Format and adapter_class are always read,
     * so the adapter and its format must not be null.
     */
    @Override // com.google.android.ads.mediationtestsuite.utils.logging.LogEvent
    public final HashMap getParameters() {
        HashMap hashMap = new HashMap();
        if (((NetworkConfig) this.mResponsePoster).getAdUnitId() != null) {
            hashMap.put("ad_unit", ((NetworkConfig) this.mResponsePoster).getAdUnitId());
        }
        hashMap.put("format", ((NetworkConfig) this.mResponsePoster).getAdapter().getFormat().getFormatString());
        hashMap.put("adapter_class", ((NetworkConfig) this.mResponsePoster).getAdapter().getClassName());
        if (((NetworkConfig) this.mResponsePoster).getLabel() != null) {
            hashMap.put("adapter_name", ((NetworkConfig) this.mResponsePoster).getLabel());
        }
        return hashMap;
    }

    /**
     * Reports a single entry, keyed by the MobileAds class name, with a fresh zzee status.
     */
    @Override // com.google.android.gms.ads.initialization.InitializationStatus
    public final Map getAdapterStatusMap() {
        HashMap hashMap = new HashMap();
        hashMap.put("com.google.android.gms.ads.MobileAds", new zzee());
        return hashMap;
    }

    /**
     * Forwards the failure to the OnConnectionFailedListener stored in the field.
     */
    @Override // com.google.android.gms.common.internal.BaseGmsClient.BaseOnConnectionFailedListener
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        ((OnConnectionFailedListener) this.mResponsePoster).onConnectionFailed(connectionResult);
    }

    /**
     * Failure callback: reports the throwable, records an "sgf" entry whose sgf_reason is the
     * throwable's message (possibly null), then logs it.
     */
    @Override // com.google.android.gms.internal.ads.zzfve
    public final void zza(Throwable th) {
        zzt.zza.zzh.zzu(th, "SignalGeneratorImpl.initializeWebViewForSignalCollection");
        zzaa signalGenerator = (zzaa) this.mResponsePoster;
        zzf.zzc(signalGenerator.zzr, signalGenerator.zzj_2, "sgf", new Pair("sgf_reason", th.getMessage()));
        zzbzo.zzh("Failed to initialize webview for loading SDKCore. ", th);
    }

    /**
     * Success callback: logs only; the zzam result is not used.
     */
    @Override // com.google.android.gms.internal.ads.zzfve
    public final void zzb(Object obj) {
        zzam result = (zzam) obj;
        zzbzo.zze("Initialized webview successfully for SDKCore.");
    }

    /**
     * Returns null when the key is absent, empty or holds malformed JSON. The malformed case also
     * logs a warning with the short key.
     */
    public final JSONArray getJSONArray(String str) {
        JSONArray jSONArray = null;
        String string = getString(str);
        if (!TextUtils.isEmpty(string)) {
            try {
                jSONArray = new JSONArray(string);
            } catch (JSONException e) {
                Log.w("NotificationParams", "Malformed JSON for key " + userFriendlyKey(str) + ": " + string + ", falling back to default");
            }
        }
        return jSONArray;
    }

    /**
     * "12" gives 12. Text such as "abc" or "1.5" logs a warning and gives null, as does an absent
     * or empty value.
     */
    public final Integer getInteger(String str) {
        String string = getString(str);
        if (!TextUtils.isEmpty(string)) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
                Log.w("NotificationParams", "Couldn't parse value of " + userFriendlyKey(str) + "(" + string + ") into an int");
            }
        }
        return null;
    }

    /**
     * Tries three sources in order. First the literal value under str2. Then a string resource
     * named by str2 + "_loc_key", looked up in package str. That resource is formatted with the
     * JSON array under str2 + "_loc_args" when one is present. A missing resource or too few
     * format arguments gives null instead of throwing.
     */
    public final String getPossiblyLocalizedString(Resources resources, String str, String str2) {
        String string = getString(str2);
        if (!TextUtils.isEmpty(string)) {
            return string;
        }
        String string2 = getString(str2.concat("_loc_key"));
        if (TextUtils.isEmpty(string2)) {
            return null;
        }
        // getIdentifier returns 0 when no resource matches, which is why 0 is the not-found check
        // below.
        int identifier = resources.getIdentifier(string2, "string", str);
        if (identifier == 0) {
            Log.w("NotificationParams", userFriendlyKey(str2.concat("_loc_key")) + " resource not found: " + str2 + " Default value will be used.");
            return null;
        }
        JSONArray jsonArray = getJSONArray(str2.concat("_loc_args"));
        if (jsonArray == null) {
            return resources.getString(identifier);
        }
        int length = jsonArray.length();
        String[] strArr = new String[length];
        // Arguments are passed as strings, so a resource like "You have %1$s messages" with args
        // ["3"] yields "You have 3 messages".
        for (int i = 0; i < length; i++) {
            strArr[i] = jsonArray.optString(i);
        }
        try {
            return resources.getString(identifier, strArr);
        } catch (MissingFormatArgumentException e) {
            Log.w("NotificationParams", "Missing format argument for " + userFriendlyKey(str2) + ": " + Arrays.toString(strArr) + " Default value will be used.", e);
            return null;
        }
    }

    /**
     * Returns an unmodifiable view, not a copy. The lock guards only the wrapping, so later
     * additions show through, and iterating the view is not synchronized.
     */
    public final Set getRegisteredVersions() {
        synchronized ((Set) this.mResponsePoster) {
            return Collections.unmodifiableSet((Set) this.mResponsePoster);
        }
    }

    /**
     * An absent key starting with "gcm.n." is retried as its "gcm.notification." form, but only if
     * that form exists. For example, "gcm.n.body" falls back to "gcm.notification.body". Otherwise
     * the original key is read, giving null when absent.
     */
    public final String getString(String key) {
        if (!((Bundle) this.mResponsePoster).containsKey(key) && key.startsWith("gcm.n.")) {
            String string = !key.startsWith("gcm.n.") ? key : key.replace("gcm.n.", "gcm.notification.");
            if (((Bundle) this.mResponsePoster).containsKey(string)) {
                key = string;
            }
        }
        return ((Bundle) this.mResponsePoster).getString(key);
    }

    /**
     * The finally block rewinds the stream even when parsing throws, so later readers start from
     * the mark. The stream must support mark and reset and be marked beforehand.
     */
    public final ImageHeaderParser$ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
        try {
            return parser.getType((InputStream) this.mResponsePoster);
        } finally {
            ((InputStream) this.mResponsePoster).reset();
        }
    }

    /**
     * Keeps only "from" and keys starting with "google.c.a.". It iterates the original bundle
     * while removing from the copy, so the loop never changes the set it walks.
     */
    public final Bundle paramsForAnalyticsIntent() {
        Bundle bundle = new Bundle((Bundle) this.mResponsePoster);
        for (String str : ((Bundle) this.mResponsePoster).keySet()) {
            if (!str.startsWith("google.c.a.") && !str.equals("from")) {
                bundle.remove(str);
            }
        }
        return bundle;
    }

    /**
     * The delivered flag is set under the request's own lock before the hand-off, so code checking
     * it under that lock sees delivery done by the time the runnable runs.
     */
    public final void postResponse(Request request, Response response, zza runnable) {
        synchronized (request.mLock) {
            request.mResponseDelivered = true;
        }
        request.addMarker("post-response");
        ((Executor) this.mResponsePoster).execute(new Task$4(request, response, runnable, 2));
    }

    /**
     * Resets only the position, not the limit, and returns the same buffer. The call goes through
     * Buffer, whose position method exists on every runtime.
     */
    @Override // com.bumptech.glide.load.data.DataRewinder
    public final Object rewindAndGet() {
        ((Buffer) (ByteBuffer) this.mResponsePoster).position(0);
        return (ByteBuffer) this.mResponsePoster;
    }

    /**
     * Does nothing when no callback is stored. Otherwise event maps to a callback: 2 opened, 3
     * clicked, 4 closed, 6 impression, 7 video start, 8 reward, 9 video complete. Event 1, event 5
     * and values above 9 are ignored.
     */
    public final void sendAdEvent$enumunboxing$(int event) {
        Object callback = this.mResponsePoster;
        if ((MediationRewardedAdCallback) callback == null) {
            return;
        }
        if (event == 0) {
            throw null;
        }
        switch (event - 1) {
            case 1:
                ((MediationRewardedAdCallback) callback).onAdOpened();
                break;
            case 2:
                ((MediationRewardedAdCallback) callback).reportAdClicked();
                break;
            case 3:
                ((MediationRewardedAdCallback) callback).onAdClosed();
                break;
            case 5:
                ((MediationRewardedAdCallback) callback).reportAdImpression();
                break;
            case 6:
                ((MediationRewardedAdCallback) callback).onVideoStart();
                break;
            // A new reward object is created for each reward event.
            case 7:
                ((MediationRewardedAdCallback) callback).onUserEarnedReward(new zzbf(21));
                break;
            case 8:
                ((MediationRewardedAdCallback) callback).onVideoComplete();
                break;
            default:
                break;
        }
    }

    /**
     * Each pooled container gets its own SHA-256 digest, since MessageDigest instances are not
     * shared across threads. Java platforms are required to provide SHA-256, so the checked
     * exception is rethrown unchecked.
     */
    @Override // com.bumptech.glide.util.pool.FactoryPools.Factory
    public final Object create() {
        try {
            return new SafeKeyGenerator$PoolableDigestContainer(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Id 11 appends the held RequestManagerFragment; every other id uses Object's default text.
     */
    @Override
    public final String toString() {
        switch (this.$r8$classId) {
            case 11:
                return super.toString() + "{fragment=" + (RequestManagerFragment) this.mResponsePoster + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Stores the insets only when the bar fits system windows, otherwise null. On a change it
     * redraws only if a status-bar foreground exists and the top inset is positive, then requests
     * layout. The incoming insets are returned unconsumed.
     */
    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        AppBarLayout appBarLayout = (AppBarLayout) this.mResponsePoster;
        WindowInsetsCompat windowInsetsCompat2 = null;
        appBarLayout.getClass();
        if (ViewCompat.getFitsSystemWindows(appBarLayout)) {
            windowInsetsCompat2 = windowInsetsCompat;
        }
        if (!ObjectsCompat.equals(appBarLayout.lastInsets, windowInsetsCompat2)) {
            appBarLayout.lastInsets = windowInsetsCompat2;
            boolean hasForeground = false;
            if (appBarLayout.statusBarForeground != null && appBarLayout.getTopInset() > 0) {
                hasForeground = true;
            }
            appBarLayout.setWillNotDraw(!hasForeground);
            appBarLayout.requestLayout();
        }
        return windowInsetsCompat;
    }

    /**
     * When zzk accepts the current time, sets the pending-session flag. If the process importance
     * is 100 (RunningAppProcessInfo.IMPORTANCE_FOREGROUND), it also starts a session immediately
     * through zzc without the _aib mark.
     */
    public final void zza() {
        ((zzko) this.mResponsePoster).zzg();
        zzfj config = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
        zzge.zzP(config);
        ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzr.getClass();
        if (config.zzk(System.currentTimeMillis())) {
            zzfj config2 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
            zzge.zzP(config2);
            config2.zzg.zza(true);
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            if (info.importance == 100) {
                zzeu logger = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzm;
                zzge.zzR(logger);
                logger.zzl.zza("Detected application was in foreground");
                ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzr.getClass();
                zzc(System.currentTimeMillis(), false);
            }
        }
    }

    /**
     * Starts a session unless zzJ is false. It stores the time, writes the session id as "_sid",
     * clears the pending flag and logs an "_s" event. When enabled, it also logs "_ssr" carrying
     * the stored "_ffr" value.
     */
    public final void zzc(long timeMillis, boolean markAib) {
        ((zzko) this.mResponsePoster).zzg();
        if (!((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzJ()) {
            return;
        }
        zzfj config = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
        zzge.zzP(config);
        config.zzj.zzb(timeMillis);
        ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzr.getClass();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        zzeu logger = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzm;
        zzge.zzR(logger);
        Long elapsed = elapsedRealtime;
        logger.zzl.zzb(elapsed, "Session started, time");
        // Integer division gives whole seconds, so 123456789 ms becomes session id 123456.
        Long sessionId = timeMillis / 1000L;
        zzij events = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzt;
        zzge.zzQ(events);
        events.zzY(timeMillis, sessionId, "auto", "_sid");
        zzfj config2 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
        zzge.zzP(config2);
        long sessionIdValue = sessionId;
        config2.zzk.zzb(sessionIdValue);
        zzfj config3 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
        zzge.zzP(config3);
        config3.zzg.zza(false);
        Bundle bundle = new Bundle();
        bundle.putLong("_sid", sessionId);
        // "_aib" is added only when the zzab flag is on and the caller asked for it.
        if (((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzk.zzs(null, zzeh.zzab) && markAib) {
            bundle.putLong("_aib", 1L);
        }
        zzij events2 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzt;
        zzge.zzQ(events2);
        events2.zzH("auto", "_s", bundle, timeMillis);
        zzos.zzc();
        if (((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzk.zzs(null, zzeh.zzae)) {
            zzfj config4 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
            zzge.zzP(config4);
            String ffr = config4.zzp.zza();
            // An empty or null "_ffr" value skips the "_ssr" event.
            if (!TextUtils.isEmpty(ffr)) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("_ffr", ffr);
                zzij events3 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzt;
                zzge.zzQ(events3);
                events3.zzH("auto", "_ssr", bundle2, timeMillis);
            }
        }
    }

    /**
     * If zzk accepts the time, sets the pending flag, and optionally calls zzo under the zzan
     * flag. It always records the time. It starts a session through zzc whenever the flag is set,
     * including from an earlier call. Because zzc clears the flag, a later call whose time zzk
     * rejects starts no second session.
     */
    public final void zzb(long timeMillis, boolean markAib) {
        ((zzko) this.mResponsePoster).zzg();
        ((zzko) this.mResponsePoster).zzm$2();
        zzfj config = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
        zzge.zzP(config);
        if (config.zzk(timeMillis)) {
            zzfj config2 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
            zzge.zzP(config2);
            config2.zzg.zza(true);
            zzqr.zzc();
            if (((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzk.zzs(null, zzeh.zzan)) {
                ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzh().zzo();
            }
        }
        zzfj config3 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
        zzge.zzP(config3);
        config3.zzj.zzb(timeMillis);
        zzfj config4 = ((zzge) ((zzko) this.mResponsePoster).mSpringSystem).zzl;
        zzge.zzP(config4);
        if (config4.zzg.zzb()) {
            zzc(timeMillis, markAib);
        }
    }
}
