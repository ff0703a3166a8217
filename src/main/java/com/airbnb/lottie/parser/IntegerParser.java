package com.airbnb.lottie.parser;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.airbnb.lottie.parser.moshi.JsonEncodingException;
import com.airbnb.lottie.parser.moshi.JsonReader;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileManager;
import com.facebook.appevents.ml.ModelManager;
import com.facebook.internal.Utility;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import com.google.android.gms.internal.measurement.zzoj;
import com.google.android.gms.measurement.internal.zzed;
import com.google.android.gms.measurement.internal.zzeh;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.zzaa;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;
import com.google.firebase.components.ComponentFactory;

import java.io.IOException;
import java.util.List;

import okio.Utf8;

import org.json.JSONObject;

public final class IntegerParser implements ValueParser, Utility.GraphMeRequestWithCacheCallback, Continuation, zzed, ComponentFactory {
    public static final IntegerParser INSTANCE_1 = new IntegerParser();

    public static final IntegerParser INSTANCE = new IntegerParser();

    public static final IntegerParser INSTANCE_2 = new IntegerParser();

    public static final IntegerParser INSTANCE_3 = new IntegerParser();

    public static final IntegerParser INSTANCE_4 = new IntegerParser();

    public static boolean enabled;

    public static boolean isSampleEnabled;

    @Override
    public void onFailure(FacebookException exception) {
        // Only logs the failure and leaves the current profile unchanged.
        Log.e("Profile", Utf8.stringPlus(exception, "Got unexpected exception: "));
    }

    @Override
    public void onSuccess(JSONObject object) {
        Profile profile;
        String id;
        String firstName;
        String middleName;
        String lastName;
        String name;
        Uri uri;
        Uri pictureUri = null;
        if(object != null)
            id = object.optString("id");
        else
            id = null;
        // With no JSON object there is no id, so the current profile is left as it is.
        if(id == null)
        {
            Log.w("Profile", "No user ID returned on Me request");
        } else
        {
            String linkUri = object.optString("link");
            // The null fallback leaves pictureUri null when the key is absent, unlike the other
            // fields.
            String pictureUriString = object.optString("profile_picture", null);
            firstName = object.optString("first_name");
            middleName = object.optString("middle_name");
            lastName = object.optString("last_name");
            name = object.optString("name");
            if(linkUri != null)
                uri = Uri.parse(linkUri);
            else
                uri = null;
            if(pictureUriString != null)
                pictureUri = Uri.parse(pictureUriString);
            profile = new Profile(id, firstName, middleName, lastName, name, uri, pictureUri);
            // Replaces the current profile with one built from the response fields.
            ProfileManager.Companion.getInstance().setCurrentProfile(profile, true);
        }
    }

    public boolean shouldFilter(String text) {
        // Returns false while this object is flagged as crashing.
        if(CrashShieldHandler.isObjectCrashing(this))
            return false;
        boolean objectCrashing;
        try {
            objectCrashing = CrashShieldHandler.isObjectCrashing(this);
        } catch(Throwable t) {
            CrashShieldHandler.handleThrowable(this, t);
            return false;
        }
        String label = null;
        if(!objectCrashing)
            try
            {
                float features[] = new float[30];
                for (int i = 0; i < 30; i++) {
                    features[i] = 0.0f;
                }
                float featuresArr[][] = {features};
                String[] arr = ModelManager.predict(ModelManager.Task.MTML_INTEGRITY_DETECT, featuresArr, (new String[] {
                                text
                        }));
                // A missing result array, or a null first label, is treated as "none", so the text
                // is not filtered.
                if (arr != null) {
                    label = arr[0];
                    if (label == null) {
                        label = "none";
                    }
                } else {
                    label = "none";
                }
            }
            catch(Throwable t) {
                try {
                    CrashShieldHandler.handleThrowable(this, t);
                } catch(Throwable t2) {
                    CrashShieldHandler.handleThrowable(this, t2);
                    return false;
                }
            }
        try {
            // Filtering is signalled by any label other than "none".
            return !Utf8.areEqual("none", label);
        } catch(Throwable t) {
            CrashShieldHandler.handleThrowable(this, t);
            return false;
        }
    }

    @Override
    public Object then(Task task) throws IOException {
        // A successful result must be a Bundle, or the cast throws ClassCastException.
        if (task.isSuccessful())
            return (Bundle)task.getResult();
        // Logs at debug level (3), and only when that level is enabled for the "Rpc" tag.
        if (Log.isLoggable("Rpc", 3))
            Log.d("Rpc", "Error making request: ".concat(String.valueOf(task.getException())));
        // Any failed task becomes an IOException with the fixed message "SERVICE_NOT_AVAILABLE",
        // keeping the task's exception as the cause.
        throw new IOException("SERVICE_NOT_AVAILABLE", task.getException());
    }

    @Override
    public Object zza() {
        List values = zzeh.zzaI;
        return zzoj.zzb();
    }

    @Override
    public Object create(zzaa container) {
        return AnalyticsConnectorRegistrar._lambda$getComponents$0(container);
    }

    /**
     * Scales the raw number, then rounds to the nearest int, with ties going up. For example, 2.4
     * × 2 = 4.8 gives 5, and 1.25 × 2 = 2.5 gives 3.
     */
    @Override public Object parse(JsonReader reader, float scale) throws JsonEncodingException {
        return Math.round(JsonUtils.valueFromObject(reader) * scale);
    }

}
