/*
 * Stand-in for a font provider app on the device: a downloadable-fonts ContentProvider of another
 * package, signed with its own certificate, answering androidx.core's FontsContractCompat query and
 * serving one font file (stubs/host/fonts/Lohit-Gurmukhi.ttf, SIL OFL 1.1, see the .copyright file
 * beside it).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontsContractCompat.Columns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public final class FontHost {
    public static final String PACKAGE = "com.example.fonts";
    public static final String AUTHORITY = "com.example.fonts.provider";
    /** The provider package's signing certificate, as a FontRequest names it. */
    public static final byte[] CERTIFICATE = "example fonts signing certificate".getBytes();
    /** Queries the provider answers specially; any other query finds the one font. */
    public static final String NO_FONTS = "none", FILE_GONE = "file-gone", CODE = "code=";

    private FontHost() { }

    /** Installs the provider package and its provider; does nothing when already installed. */
    public static void install(Context context) {
        if (context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null) return;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = Provider.class.getName();
        provider.exported = true;
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = PACKAGE;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = provider.applicationInfo;
        pkg.providers = new ProviderInfo[] {provider};
        pkg.signatures = new Signature[] {new Signature(CERTIFICATE)};
        shadowOf(context.getPackageManager()).installPackage(pkg);
        Robolectric.buildContentProvider(Provider.class).create(provider);
    }

    /**
     * One row per font found: NO_FONTS finds none, CODE + n one font with result code n, FILE_GONE a
     * font whose file cannot be opened, anything else the font file.
     */
    public static final class Provider extends ContentProvider {
        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String query = args[0];
            MatrixCursor cursor = new MatrixCursor(new String[] {Columns._ID, Columns.FILE_ID,
                    Columns.TTC_INDEX, Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC,
                    Columns.RESULT_CODE});
            if (!query.equals(NO_FONTS)) {
                int code = query.startsWith(CODE) ? Integer.parseInt(query.substring(CODE.length())) : 0;
                cursor.addRow(new Object[] {1, query.equals(FILE_GONE) ? 2 : 1, 0, null, 400, 0, code});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!uri.getLastPathSegment().equals("1")) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File("stubs/host/fonts/Lohit-Gurmukhi.ttf"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) { return "font/ttf"; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
