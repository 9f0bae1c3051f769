package shell;

import android.util.Base64;

import com.dorsatec.iexpectation.utils.BaseClass;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The app's ADB key pair, kept in its files dir ("adbkey", "adbkey.pub") and made on first use.
 * AdbCrypto keeps its pair private, so the loaded pair signs and gives the public key for this one.
 */
public final class ShellManager extends AdbCrypto {

    private static ShellManager instance;

    public final AdbCrypto pair;

    private ShellManager(AdbCrypto pair) {
        this.pair = pair;
    }

    /** The key pair, loaded or made and saved; null when no pair can be had. */
    public static synchronized ShellManager getInstance() {
        // The first call loads or makes the pair; a failed attempt caches nothing, so each later
        // call tries again from the start.
        if (instance == null) {
            File dir = BaseClass.instance.getFilesDir();
            File privateKey = new File(dir, "adbkey"), publicKey = new File(dir, "adbkey.pub");
            AdbCrypto pair;
            try {
                // Any load failure, such as missing or unreadable files, falls through to a fresh
                // pair that is written over both files.
                pair = AdbCrypto.loadAdbKeyPair(ShellManager::encode, privateKey, publicKey);
            } catch (Exception e) {
                try {
                    pair = AdbCrypto.generateAdbKeyPair(ShellManager::encode);
                    pair.saveAdbKeyPair(privateKey, publicKey);
                } catch (Exception e2) {
                    // Returns null without setting instance, so the next call retries.
                    return null;
                }
            }
            instance = new ShellManager(pair);
        }
        return instance;
    }

    /**
     * Keys are written as Base64 on a single line.
     */
    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Both overrides hand the work to the loaded pair; this object's own AdbCrypto state is never
     * used to sign.
     */
    @Override
    public byte[] signAdbTokenPayload(byte[] payload) throws GeneralSecurityException {
        return pair.signAdbTokenPayload(payload);
    }

    @Override
    public byte[] getAdbPublicKeyPayload() throws IOException {
        return pair.getAdbPublicKeyPayload();
    }
}
