/*
 * Builds objects of many unrelated Parcelable types from a Parcel, with classId fixing the type
 * when the instance is made. createFromParcel and newArray switch on the same ids, so each id must
 * map to the same type in both. There is no case 21, so 21, like any id outside the listed ones,
 * takes the default branch and yields zze. Most cases hand the parcel to the type's own Parcel
 * constructor. Ids 0 and 25 to 28 and the default instead parse a field-tagged layout here: a
 * header gives the end position, each field starts with a header carrying its id, unknown ids are
 * skipped, and the final position is checked against that end.
 */
package com.google.android.gms.ads.formats;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.airbnb.lottie.LottieAnimationView$SavedState;
import com.android.billingclient.api.zzf;
import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.AuthenticationTokenClaims;
import com.facebook.AuthenticationTokenHeader;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest$ParcelableResourceWithMimeType;
import com.facebook.Profile;
import com.facebook.ads.internal.util.parcelable.WrappedParcelable;
import com.facebook.login.CustomTabLoginMethodHandler;
import com.facebook.login.DeviceAuthDialog$RequestState;
import com.facebook.login.DeviceAuthMethodHandler;
import com.facebook.login.GetTokenLoginMethodHandler;
import com.facebook.login.InstagramAppLoginMethodHandler;
import com.facebook.login.KatanaProxyLoginMethodHandler;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginClient$Request;
import com.facebook.login.LoginClient$Result;
import com.facebook.login.WebViewLoginMethodHandler;
import com.github.mikephil.charting.data.Entry;
import com.google.android.flexbox.FlexboxLayout$LayoutParams;
import com.google.android.flexbox.FlexboxLayoutManager$LayoutParams;
import com.google.android.flexbox.FlexboxLayoutManager$SavedState;
import com.google.android.gms.ads.internal.client.zzdu;
import com.google.android.gms.ads.internal.client.zzen;

import okio.Utf8;

public final class zzc implements Parcelable.Creator {
    /**
     * Selects both the type that createFromParcel builds and the array type that newArray returns,
     * so one instance serves exactly one type.
     */
    public final int classId;

    public zzc(int i) {
        this.classId = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // Each case either delegates to a Parcel constructor or reads tagged fields in a loop.
        switch (this.classId) {
            case 0:
                boolean z = false;
                IBinder iBinder = null;
                // Gives the position where this object's data ends; the loop reads one field at a
                // time until dataPosition reaches it.
                int validateObjectHeader = zzf.validateObjectHeader(parcel);
                while (parcel.dataPosition() < validateObjectHeader) {
                    int readInt = parcel.readInt();
                    // The cast to char keeps the low 16 bits of the field header, and these are
                    // used as the field id; the full header is still passed to each read call.
                    char c = (char) readInt;
                    // Field 1 is the boolean and field 2 the binder. A field that never appears
                    // keeps its default, so an empty object gives AdManagerAdViewOptions(false,
                    // null).
                    if (c == 1) {
                        z = zzf.readBoolean(readInt, parcel);
                    } else if (c != 2) {
                        // Unknown ids are skipped instead of rejected, so data that holds extra
                        // fields still parses.
                        zzf.skipUnknownField(readInt, parcel);
                    } else {
                        iBinder = zzf.readIBinder(readInt, parcel);
                    }
                }
                // Compares the final read position with the end taken from the header before the
                // object is built.
                zzf.ensureAtEnd(validateObjectHeader, parcel);
                return new AdManagerAdViewOptions(z, iBinder);
            case 1:
                // Reading is left entirely to the type's own constructor, and no null check is
                // made first.
                return new LottieAnimationView$SavedState(parcel);
            case 2:
                // Checks the parcel against null, naming it "source", before the constructor reads
                // from it.
                Utf8.checkNotNullParameter(parcel, "source");
                return new AccessToken(parcel);
            case 3:
                Utf8.checkNotNullParameter(parcel, "source");
                return new AuthenticationToken(parcel);
            case 4:
                Utf8.checkNotNullParameter(parcel, "source");
                return new AuthenticationTokenClaims(parcel);
            case 5:
                Utf8.checkNotNullParameter(parcel, "source");
                return new AuthenticationTokenHeader(parcel);
            case 6:
                Utf8.checkNotNullParameter(parcel, "parcel");
                // Reads three ints and then four strings in that order. Parcel reads are
                // positional, so reordering them would assign values to the wrong arguments. The
                // last three arguments are fixed as null, null and false and are not read from the
                // parcel.
                return new FacebookRequestError(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), null, null, false);
            case 7:
                Utf8.checkNotNullParameter(parcel, "source");
                return new GraphRequest$ParcelableResourceWithMimeType(parcel);
            case 8:
                Utf8.checkNotNullParameter(parcel, "source");
                return new Profile(parcel);
            case 9:
                return new WrappedParcelable(parcel);
            case 10:
                Utf8.checkNotNullParameter(parcel, "source");
                return new CustomTabLoginMethodHandler(parcel);
            case 11:
                Utf8.checkNotNullParameter(parcel, "parcel");
                return new DeviceAuthDialog$RequestState(parcel);
            case 12:
                Utf8.checkNotNullParameter(parcel, "source");
                return new DeviceAuthMethodHandler(parcel);
            case 13:
                Utf8.checkNotNullParameter(parcel, "source");
                return new GetTokenLoginMethodHandler(parcel);
            case 14:
                Utf8.checkNotNullParameter(parcel, "source");
                return new InstagramAppLoginMethodHandler(parcel);
            case 15:
                Utf8.checkNotNullParameter(parcel, "source");
                return new KatanaProxyLoginMethodHandler(parcel);
            case 16:
                Utf8.checkNotNullParameter(parcel, "source");
                return new LoginClient(parcel);
            case 17:
                Utf8.checkNotNullParameter(parcel, "source");
                return new LoginClient$Request(parcel);
            case 18:
                Utf8.checkNotNullParameter(parcel, "source");
                return new LoginClient$Result(parcel);
            case 19:
                Utf8.checkNotNullParameter(parcel, "source");
                return new WebViewLoginMethodHandler(parcel);
            case 20:
                // Cases 20 and 22 to 24 pass the parcel straight to the constructor with no null
                // check.
                return new Entry(parcel);
            case 22:
                return new FlexboxLayout$LayoutParams(parcel);
            case 23:
                return new FlexboxLayoutManager$LayoutParams(parcel);
            case 24:
                return new FlexboxLayoutManager$SavedState(parcel);
            case 25:
                boolean z2 = false;
                IBinder iBinder2 = null;
                IBinder iBinder3 = null;
                // Same tagged layout as case 0 plus a third field: ids 1, 2 and 3 give the boolean
                // and two binders, and they may appear in any order because dispatch goes by id.
                int validateObjectHeader2 = zzf.validateObjectHeader(parcel);
                while (parcel.dataPosition() < validateObjectHeader2) {
                    int readInt2 = parcel.readInt();
                    char c2 = (char) readInt2;
                    if (c2 == 1) {
                        z2 = zzf.readBoolean(readInt2, parcel);
                    } else if (c2 == 2) {
                        iBinder2 = zzf.readIBinder(readInt2, parcel);
                    } else if (c2 != 3) {
                        zzf.skipUnknownField(readInt2, parcel);
                    } else {
                        iBinder3 = zzf.readIBinder(readInt2, parcel);
                    }
                }
                zzf.ensureAtEnd(validateObjectHeader2, parcel);
                return new PublisherAdViewOptions(z2, iBinder2, iBinder3);
            case 26:
                // Both strings stay null when their field is absent.
                String str = null;
                String str2 = null;
                int validateObjectHeader3 = zzf.validateObjectHeader(parcel);
                while (parcel.dataPosition() < validateObjectHeader3) {
                    int readInt3 = parcel.readInt();
                    char c3 = (char) readInt3;
                    if (c3 == 1) {
                        str = zzf.createString(readInt3, parcel);
                    } else if (c3 != 2) {
                        zzf.skipUnknownField(readInt3, parcel);
                    } else {
                        str2 = zzf.createString(readInt3, parcel);
                    }
                }
                zzf.ensureAtEnd(validateObjectHeader3, parcel);
                return new com.google.android.gms.ads.internal.client.zzc(str, str2);
            case 27:
                int validateObjectHeader4 = zzf.validateObjectHeader(parcel);
                // Only field 2 is read; a field 1, if present, is skipped like any unknown id, and
                // i stays 0 when field 2 is absent.
                int i = 0;
                while (parcel.dataPosition() < validateObjectHeader4) {
                    int readInt4 = parcel.readInt();
                    if ((char) readInt4 != 2) {
                        zzf.skipUnknownField(readInt4, parcel);
                    } else {
                        i = zzf.readInt(readInt4, parcel);
                    }
                }
                zzf.ensureAtEnd(validateObjectHeader4, parcel);
                return new zzdu(i);
            case 28:
                int validateObjectHeader5 = zzf.validateObjectHeader(parcel);
                // Fields 1 and 2 are ints and field 3 is a string; for example, a parcel holding
                // only field 3 gives zzen(0, 0, thatString).
                int i2 = 0;
                int i3 = 0;
                String str3 = null;
                while (parcel.dataPosition() < validateObjectHeader5) {
                    int readInt5 = parcel.readInt();
                    char c4 = (char) readInt5;
                    if (c4 == 1) {
                        i2 = zzf.readInt(readInt5, parcel);
                    } else if (c4 == 2) {
                        i3 = zzf.readInt(readInt5, parcel);
                    } else if (c4 != 3) {
                        zzf.skipUnknownField(readInt5, parcel);
                    } else {
                        str3 = zzf.createString(readInt5, parcel);
                    }
                }
                zzf.ensureAtEnd(validateObjectHeader5, parcel);
                return new zzen(i2, i3, str3);
            default:
                // Default branch for every id not listed above, including 21 and negative values.
                // Field 1 is an int, fields 2 and 3 are strings, field 4 is a nested zze and field
                // 5 is a binder.
                com.google.android.gms.ads.internal.client.zze nested = null;
                IBinder iBinder4 = null;
                String str4 = null;
                String str5 = null;
                int validateObjectHeader6 = zzf.validateObjectHeader(parcel);
                int i4 = 0;
                while (parcel.dataPosition() < validateObjectHeader6) {
                    int readInt6 = parcel.readInt();
                    char c5 = (char) readInt6;
                    if (c5 == 1) {
                        i4 = zzf.readInt(readInt6, parcel);
                    } else if (c5 == 2) {
                        str4 = zzf.createString(readInt6, parcel);
                    } else if (c5 == 3) {
                        str5 = zzf.createString(readInt6, parcel);
                    } else if (c5 == 4) {
                        // The nested object is built through zze's own CREATOR from inside this
                        // object's data, so zze values can nest; when field 4 is absent, nested
                        // stays null.
                        nested = (com.google.android.gms.ads.internal.client.zze) zzf.createParcelable(parcel, readInt6, com.google.android.gms.ads.internal.client.zze.CREATOR);
                    } else if (c5 != 5) {
                        zzf.skipUnknownField(readInt6, parcel);
                    } else {
                        iBinder4 = zzf.readIBinder(readInt6, parcel);
                    }
                }
                zzf.ensureAtEnd(validateObjectHeader6, parcel);
                // Arguments follow field id order, 1 to 5, except that each value comes from its
                // own field rather than from its read position.
                return new com.google.android.gms.ads.internal.client.zze(i4, str4, str5, nested, iBinder4);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Must mirror the mapping in createFromParcel so that the array holds the type that is
        // created; a negative i makes the array creation throw NegativeArraySizeException.
        switch (this.classId) {
            case 0:
                return new AdManagerAdViewOptions[i];
            case 1:
                return new LottieAnimationView$SavedState[i];
            case 2:
                return new AccessToken[i];
            case 3:
                return new AuthenticationToken[i];
            case 4:
                return new AuthenticationTokenClaims[i];
            case 5:
                return new AuthenticationTokenHeader[i];
            case 6:
                return new FacebookRequestError[i];
            case 7:
                return new GraphRequest$ParcelableResourceWithMimeType[i];
            case 8:
                return new Profile[i];
            case 9:
                return new WrappedParcelable[i];
            case 10:
                return new CustomTabLoginMethodHandler[i];
            case 11:
                return new DeviceAuthDialog$RequestState[i];
            case 12:
                return new DeviceAuthMethodHandler[i];
            case 13:
                return new GetTokenLoginMethodHandler[i];
            case 14:
                return new InstagramAppLoginMethodHandler[i];
            case 15:
                return new KatanaProxyLoginMethodHandler[i];
            case 16:
                return new LoginClient[i];
            case 17:
                return new LoginClient$Request[i];
            case 18:
                return new LoginClient$Result[i];
            case 19:
                return new WebViewLoginMethodHandler[i];
            case 20:
                return new Entry[i];
            case 22:
                return new FlexboxLayout$LayoutParams[i];
            case 23:
                return new FlexboxLayoutManager$LayoutParams[i];
            case 24:
                return new FlexboxLayoutManager$SavedState[i];
            case 25:
                return new PublisherAdViewOptions[i];
            case 26:
                return new com.google.android.gms.ads.internal.client.zzc[i];
            case 27:
                return new zzdu[i];
            case 28:
                return new zzen[i];
            // As in createFromParcel, any unlisted id, including 21, gives a zze array.
            default:
                return new com.google.android.gms.ads.internal.client.zze[i];
        }
    }
}
