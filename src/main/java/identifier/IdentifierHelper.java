/*
 * Looks up a device identifier and a limit flag through three sources in turn. getIdentifier first
 * reads two global settings on Android 7.0 and later and, when both are set, schedules a
 * ReportTask on the shared executor. Otherwise fetchIdResult queries a content provider at
 * providerUri, but only after isSupported has checked the declared metadata version and the
 * provider's package. When that check fails, it binds a service in the package named by
 * PackageNames instead. The keys, column names and URI parts all come from decrypt at class load
 * or at the call.
 */
package identifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IdentifierHelper {
    /**
     * Names of the two Settings.Global entries read in getIdentifier; unknownValue is the id that
     * the provider path reports whenever it cannot read a real one.
     */
    public static final String idSettingKey = decrypt(new char[]{}, "");
    public static final String limitSettingKey = decrypt(new char[]{}, "");
    public static final String unknownValue = decrypt(new char[]{}, "");
    /**
     * With zero core threads, tasks queue and run on a single worker until the 2048-slot queue
     * fills, then up to three workers run, and any task beyond that is dropped without an
     * exception.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(2048), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Built once in the static block below; isSupported and fetchIdResult both rely on it.
     */
    public static final Uri providerUri;

    static {
        Uri.Builder builder = new Uri.Builder();
        providerUri
                = builder.scheme(decrypt(new char[]{}, "")
                )
                .authority(decrypt(new char[]{}, "")
                )
                .path(decrypt(new char[]{}, "")).build();
    }

    // Decodes an obfuscated string constant in place with the given key.
    public static String decrypt(char[] chars, String key) {
        char result;
        int length = key.length();
        int i = 0;
        // Rewrites the array in place, so the caller's chars are changed as well as returned. The
        // key repeats by index modulo its length, so a non-empty chars array with an empty key
        // throws ArithmeticException.
        while (i < chars.length) {
            char ch = chars[i];

            // Characters above 255 only XOR with the low byte of the key character, which keeps
            // their high byte: 0x0141 with key 'A' (0x41) becomes 0x0100.
            if (ch > 255) {
                result = (char) (65535 & ((ch ^ (255 & key.charAt(i % length))) & 65535));
                chars[i] = result;
                i = i + 1;
            }
            else
            {
                // Byte-range characters go through a fixed chain of 8-bit rotations, additions and
                // XORs mixed with the index i, each step masked to 0..255, before the key XOR
                // below.
                int shiftedLeft = ch << 7;
                int leftBits = shiftedLeft & 255;
                int shiftedRight = ch >> 1;
                int rotated = (shiftedRight & 255) | leftBits;
                int rotatedByte = rotated & 255;
                int sum = rotatedByte + i;
                int sumByte = sum & 255;
                int mixed = sumByte ^ i;
                int mask = 255;
                int mixedByte = mask & mixed;
                int offset = mixedByte + 41;
                int offsetByte = offset & mask;
                int high = mask & (offsetByte << 7);
                int low = 255 & (offsetByte >> 1);
                int swapped = (high ^ low) & mask;
                int lowered = swapped - 215;
                int loweredByte = mask & lowered;
                int lowBits = mask & (loweredByte >> 3);
                int highBits = 255 & (loweredByte << 5);
                int rotatedBack = (lowBits | highBits) & mask;
                int xored = rotatedBack ^ key.charAt(i % length);
                int xoredByte = xored & mask;
                result = (char) (mask & xoredByte);
                chars[i] = result;
                i = i + 1;
            }
        }
        // Built from the rewritten array after every position has been replaced.
        return new String(chars);
    }

    // The provider is trusted only when the declared version is high enough and it
    // shares the caller's signature or belongs to a system app.
    public static boolean isSupported(Context context) {
        // Stays -1 when the metadata is missing, unparsable or the lookup throws, which makes the
        // version check below fail.
        int metaVersion = -1;
        if (context != null && providerUri != null) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(PackageNames.getPackageName(context), PackageManager.GET_META_DATA);
                if (applicationInfo.metaData != null) {
                    Object value = applicationInfo.metaData.get(decrypt(new char[]{}, ""));
                    if (value != null) {
                        metaVersion = Integer.parseInt(value.toString());
                    }
                }
            } catch (Throwable ignored) {
            }
            // The declared version must be at least 30462100 before the provider is even resolved.
            if (metaVersion >= 30462100 && providerUri != null) {
                try {
                    String authority = providerUri.getAuthority();
                    if (authority != null) {
                        PackageManager packageManager = context.getPackageManager();
                        ProviderInfo providerInfo = packageManager.resolveContentProvider(authority, 0);
                        if (providerInfo != null) {
                            ApplicationInfo providerAppInfo = providerInfo.applicationInfo;
                            if (providerAppInfo != null) {
                                String packageName = providerAppInfo.packageName;
                                if (TextUtils.isEmpty(packageName)) {
                                    return false;
                                }
                                // Signatures are compared against context.getPackageName(), not
                                // the package used for the metadata lookup above.
                                return packageManager.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH || (providerAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    public static String getIdentifier(Context context) {
        IdResult idResult;
        // The settings shortcut is tried only on API 24 and later; on older devices, or on any
        // failure, control falls through to fetchIdResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                String idValue = Settings.Global.getString(context.getContentResolver(), idSettingKey);
                String limitValue = Settings.Global.getString(context.getContentResolver(), limitSettingKey);
                // Both entries must be non-empty; if either is missing the provider or service
                // path is used.
                if (!TextUtils.isEmpty(idValue) && !TextUtils.isEmpty(limitValue)) {
                    executor.execute(new ReportTask(context));
                    // parseBoolean is true only for "true" in any case, so any other limit text
                    // counts as not limited; only the id is returned.
                    idResult = new IdResult(idValue, Boolean.parseBoolean(limitValue));
                    return idResult.id;
                }
            } catch (Throwable ignored) {
            }
        }
        idResult = fetchIdResult(context);
        // Null only when the service path could not bind or read an answer.
        return idResult == null ? null : idResult.id;
    }

    public static IdResult fetchIdResult(Context context) {
        IdResult idResult = null;
        // Provider path: any failure here still yields an IdResult with unknownValue and limited
        // set, never null.
        if (isSupported(context)) {
            if (!isSupported(context)) {
                return new IdResult(unknownValue, true);
            }
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(providerUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idColumnIndex = cursor.getColumnIndexOrThrow(decrypt(new char[]{}, ""));
                    int limitColumnIndex = cursor.getColumnIndexOrThrow(decrypt(new char[]{}, ""));
                    String idValue = cursor.getString(idColumnIndex);
                    String limitValue = cursor.getString(limitColumnIndex);
                    // The result is limited either when the provider reports the unknownValue id
                    // (case-insensitive) or when its limit column parses as true.
                    boolean limited = unknownValue.equalsIgnoreCase(idValue) || Boolean.parseBoolean(limitValue);
                    IoUtils.close(cursor);
                    return new IdResult(idValue, limited);
                }
                IoUtils.close(cursor);
                // A null or empty cursor is treated the same as an exception.
                return new IdResult(unknownValue, true);
            } catch (Throwable ignored) {
                IoUtils.close(cursor);
                return new IdResult(unknownValue, true);
            }
        }
        // Service path, used when isSupported rejects the provider.
        try {
            // Throws NameNotFoundException when the package is not installed, which skips binding
            // and returns null.
            context.getPackageManager().getPackageInfo(PackageNames.getPackageName(context), PackageManager.GET_META_DATA);
            IdServiceConnection idServiceConnection = new IdServiceConnection();
            Intent intent = new Intent(decrypt(new char[]{}, ""));
            intent.setPackage(PackageNames.getPackageName(context));
            // When the bind is refused there is nothing to unbind, so null is returned at once.
            if (!context.bindService(intent, idServiceConnection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            try {
                IBinder binder = idServiceConnection.getBinder();
                IdService proxy;
                if (binder == null) {
                    proxy = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("");
                    // A binder in the same process gives the implementation directly; otherwise
                    // calls go through the IPC proxy.
                    if (localInterface instanceof IdService) {
                        proxy = (IdService) localInterface;
                    } else {
                        proxy = new IdService.Stub.Proxy(binder);
                    }
                }
                // The connection is released after both reads, whether they succeed or throw.
                idResult = new IdResult(proxy.getIdValue(), proxy.isLimitEnabled());
                try {
                    context.unbindService(idServiceConnection);
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                try {
                    context.unbindService(idServiceConnection);
                } catch (Exception ignored) {
                }
            } catch (Throwable t) {
                try {
                    context.unbindService(idServiceConnection);
                } catch (Exception ignored) {
                }
                throw t;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return idResult;
    }

    /**
     * Immutable pair returned by every lookup path.
     */
    public static final class IdResult {
        public final String id;
        public final boolean limited;

        public IdResult(String id, boolean limited) {
            this.id = id;
            this.limited = limited;
        }
    }
}
