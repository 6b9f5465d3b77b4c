/*
 * Static helpers for request signing and symmetric crypto in the web-service layer. The three
 * signers each sort the parameter keys and build a string from them. signMD5 hashes key=value
 * pairs with a shared key, signSHA256 hashes the values plus a per-user or test secret, and
 * signRSA signs the values with a private key from LibDeviceKeeper. Hex digests come from
 * stringToMd5 and byte2Hex, and all Base64 output uses Android's DEFAULT flag. The DES string
 * helpers, which signSHA256 uses to recover the face secret, return their input on failure; the
 * AES helpers return null on bad input and throw on cipher errors.
 */
package cn.com.garrolix.corelib.webservice;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.keeper.LibDeviceKeeper;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ApiUtils {

    public static final String TAG = "ApiUtils";

    /**
     * Adds the entry "sign" to KEY to the caller's map before sorting, so the map is changed and
     * that pair is part of the hashed text. For {b=2, a=1} the keys sort to a, b, sign, giving
     * "a=1&b=2&sign=KEY&" followed by KEY, and the 32-character hex MD5 of that is returned. Keys
     * sort in String order, so upper-case keys come before lower-case ones.
     */
    public static String signMD5(Map<String, Object> params) {
        params.put("sign", KEY);
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // A null value is appended as the text "null", so it still takes part in the
            // signature.
            sb.append(key).append("=").append(params.get(key)).append("&");
        }
        String mapSortedByKey = sb + KEY;
        String signature = stringToMd5(32, mapSortedByKey);
        Log.d(TAG, "ApiUtils mapSortedByKey:" + mapSortedByKey);
        Log.d(TAG, "ApiUtils signature:" + signature);
        return signature;
    }

    /**
     * Returns the full query string, not just the digest. For {b=2, a=1} with secret S, the hashed
     * text is "12S": the values in sorted-key order with no separators. The result is
     * "a=1&b=2&sign=" plus the upper-case hex SHA-256 of that text. The map itself is only read.
     */
    public static String signSHA256(Map<String, Object> params) {
        StringBuilder sbNotSorted = new StringBuilder();

        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            sbNotSorted.append(params.get(key));
            sb.append(key).append("=").append(params.get(key)).append("&");
        }
        // When there is no user, no face-recognition data or no stored key, an error is logged and
        // nothing comes from faceSecretKey; the stored key is DES-encrypted, and decrypt hands it
        // back unchanged if decryption fails.
        CurrentUser currentUser = CurrentUser.getInstance();
        String faceSecretKey = "";
        if (currentUser == null
            || currentUser.getFaceRecognition() == null
            || TextUtils.isEmpty(currentUser.getFaceRecognition().faceSecretKey)) {
            Log.e(TAG, "signSHA256 key is NULL");
        } else {
            faceSecretKey = decrypt(currentUser.getFaceRecognition().faceSecretKey);
        }
        // The test flag switches the secret to CorelibApplication.gFaceInterfaceKey, ignoring the
        // user's key even when one was decrypted.
        if(CorelibApplication.gFaceTest){
            sbNotSorted.append(CorelibApplication.gFaceInterfaceKey);
        } else {
            sbNotSorted.append(faceSecretKey);
        }

        String mapSortedByKey = sbNotSorted.toString();
        String signature = sha256(mapSortedByKey).toUpperCase();
        String returnSign = sb.append("sign=").append(signature).toString();
        Log.d(TAG, "ApiUtils signature:" + signature);
        Log.d(TAG, "ApiUtils result:" + returnSign);
        return returnSign;
    }

    private static final String ENCODING = "UTF-8";

    /**
     * RSA signature of the parameter values, sorted by key
     *
     * @param params map
     * @return sign, or null on failure
     */
    public static String signRSA(Map<String, Object> params) {
        try {
            // Only values are joined, in sorted-key order, with no keys or separators, so {a=1,
            // b=23} and {a=12, b=3} both give the message "123".
            StringBuilder sb = new StringBuilder();
            List<String> keys = new ArrayList<>(params.keySet());
            Collections.sort(keys);
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                sb.append(params.get(key));
            }

            String message = sb.toString();

            // The key string is parsed by getPrivateKey, and its encoding is then fed back through
            // a fresh PKCS#8 spec; both steps need a Base64 PKCS#8 RSA key, and any failure makes
            // the method return null.
            byte[] sourcePrivateKey = getPrivateKey(LibDeviceKeeper.getRsaKey()).getEncoded();
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(sourcePrivateKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);

            Signature signature = Signature.getInstance("");
            signature.initSign(privateKey);
            signature.update(message.getBytes());

            byte[] signed = signature.sign();

            // Base64.DEFAULT wraps long output and ends it with a newline, so the returned
            // signature carries line breaks that the receiving side must accept or strip.
            String result = new String(Base64.encode(signed, Base64.DEFAULT));

            LogUtils.d("signRsa result:\n" + result);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Base64-decodes the string and parses it as a PKCS#8 RSA private key; decoding and key errors
     * propagate to the caller.
     */
    public static PrivateKey getPrivateKey(String privateKey) throws Exception {
        KeyFactory keyf = KeyFactory.getInstance("RSA");
        byte[] dataBase64Decode = Base64.decode(privateKey.getBytes(), Base64.DEFAULT);
        return keyf.generatePrivate(new PKCS8EncodedKeySpec(dataBase64Decode));
    }

    /**
     * signature verify
     *
     * @param srcData      signed data
     * @param publicKeyStr public key string
     * @param sign         signature string
     */
    public static boolean verifyRSA(String srcData, String publicKeyStr, String sign) {
        // The public key goes through the same parse and re-encode round trip as in signRSA. Any
        // exception, including bad Base64 in sign, ends in false, so malformed input and a failed
        // check give the same result.
        try {
            byte[] sourcePublicKey = getPublicKey(publicKeyStr).getEncoded();
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(sourcePublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Signature signature = Signature.getInstance("");
            signature.initVerify(publicKey);
            signature.update(srcData.getBytes());

            boolean bverify = signature.verify(Base64.decode(sign.getBytes(), Base64.DEFAULT));

            LogUtils.d("Verify RSA:" + bverify);

            return bverify;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Base64-decodes the string and parses it as an X.509 RSA public key; errors propagate to the
     * caller.
     */
    public static PublicKey getPublicKey(String publicKey) throws Exception {
        KeyFactory keyf = KeyFactory.getInstance("RSA");
        byte[] dataBase64Decode = Base64.decode(publicKey.getBytes(), Base64.DEFAULT);
        return keyf.generatePublic(new X509EncodedKeySpec(dataBase64Decode));
    }

    /**********************************************
     * Parses a Base64 PKCS#8 private key and returns it Base64 encoded again
     *
     * @param privateKeyInPKCS1
     * @return encoded key, or null if it cannot be parsed
     **********************************************/
    public static String transformPrivateKeyFromPkcs1ToPkcs8(String privateKeyInPKCS1) {
        try {
            // base64 decode the source key
            byte[] sourcePrivateKey = Base64.decode(privateKeyInPKCS1, Base64.DEFAULT);
            //create instance of KeySpec
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(sourcePrivateKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            //get the generated private key

            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);

            // The returned text is the parsed key's own encoding in line-wrapped Base64, so it can
            // differ in layout from a single-line input.
            return new String(Base64.encode(privateKey.getEncoded(), Base64.DEFAULT));
        } catch (final Exception e) {
        }
        return null;
    }

    /**
     * Hex-encodes the digest as two lower-case characters per byte, then picks by bit. 32 returns
     * the whole string, 16 the characters at indexes 8 to 23, and 8 those at 8 to 15. Any other
     * bit value, and any exception, gives null.
     */
    public static String stringToMd5(int bit,
                                     String plainText) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("");
            md5.update(plainText.getBytes());
            byte[] result = md5.digest();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < result.length; i++) {
                // Byte -1 becomes 255 and prints as "ff"; byte 10 prints as "a", so a leading 0 is
                // added to get "0a".
                int val = result[i];
                if (val < 0) {
                    val += 256;
                }
                if (val < 16) {
                    sb.append("0"); //在前面补0
                }
                sb.append(Integer.toHexString(val));
            }
            if (bit == 32) {
                return sb.toString();
            } else if (bit == 16) {
                return sb.toString().substring(8, 24);
            } else if (bit == 8) {
                return sb.toString().substring(8, 16);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hashes the UTF-8 bytes of the input and returns lower-case hex. If either checked exception
     * occurs, outStr keeps its initial empty value and that is returned.
     */
    public static String sha256(String inStr) {
        MessageDigest md;
        String outStr = "";
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(inStr.getBytes(ENCODING));
            //进行hash加密后的字节数组
            byte[] digest = md.digest();
            //加密后的字节数组转成16进制字符串
            outStr = byte2Hex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "SHA256 result: " + outStr);
        return outStr;
    }

    /**
     * Gives the same two-character lower-case hex as stringToMd5: -16 masks to 240 and prints
     * "f0", while 15 prints "f" and gets a leading zero.
     */
    private static String byte2Hex(byte[] byteArray) {
        String tempStr = "";
        StringBuffer hexStr = new StringBuffer();
        for (int n = 0; n < byteArray.length; n++) {
            //用0xFF取低8位
            tempStr = Integer.toHexString(byteArray[n] & 0xFF);
            if (tempStr.length() == 1) {
                //如果tempStr长度为1，说明它小于16，只有16进制一位数，需要前补零
                hexStr.append("0");
            }
            hexStr.append(tempStr);
        }
        return hexStr.toString();
    }

    private static final String DES_KEY = "";
    private static final String ALGORITHM = "DES";

    /**
     * Every DES method here pairs this transformation with an IV built from IV_PARAMETER, so data
     * encrypted by one can only be read by another using the same IV and key seed.
     */
    private static final String CIPHER_ALGORITHM = "DES/CBC/PKCS5Padding";
    // Initialization vector
    private static final String IV_SEED = "";
    private static final String IV_PARAMETER = "";
    private static final String CHARSET = "utf-8";

    /**
     * 将使用者提供的种子值转换为DES密钥
     *
     * @param seed DES的种子值
     * @throws Exception
     */
    private static Key generateKey(final String seed) throws Exception {
        // 实例化DES密钥材料
        final DESKeySpec dks = new DESKeySpec(seed.getBytes(CHARSET));

        // 实例化秘密密钥
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        // DESKeySpec reads only the first 8 bytes of the seed's UTF-8 encoding and throws if there
        // are fewer, so seeds that differ only after the 8th byte give the same key.
        return keyFactory.generateSecret(dks);
    }

    /**
     * DES加密字符串
     *
     * @param data 待加密字符串
     * @return Base64编码的密文，失败时返回原字符串
     */
    public static String encrypt(String data) {
        // Because failure returns the input, a caller cannot tell plaintext from ciphertext by the
        // result alone. Each call builds a new key and Cipher, so calls share no cipher state.
        if (data == null) {
            return null;
        }
        try {
            final Key secretKey = generateKey(DES_KEY);
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_PARAMETER.getBytes(CHARSET));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            final byte[] bytes = cipher.doFinal(data.getBytes(CHARSET));
            //Base64后返回
            return new String(Base64.encode(bytes, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * DES解密字符串
     *
     * @param data 待解密字符串
     * @return 解密后的字符串，失败时返回原字符串
     */
    public static String decrypt(String data) {
        // Reverses encrypt: Base64-decode, then DES/CBC with the same seed and IV. signSHA256
        // relies on it to recover the face secret, and a failure hands back the still-encrypted
        // text without any signal.
        if(data == null){
            return null;
        }
        try {
            final Key secretKey = generateKey(DES_KEY);
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_PARAMETER.getBytes(CHARSET));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            //先Base64解密
            byte[] base64decrypt = Base64.decode(data.getBytes(CHARSET), Base64.DEFAULT);

            return new String(cipher.doFinal(base64decrypt), CHARSET);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return data;
    }

    /**
     * DES加密文件
     *
     * @param password 密钥种子
     * @param srcFile  待加密的文件
     * @param destFile 加密后存放的文件名
     * @return 加密后的文件名，失败时返回null
     */
    public static String encryptFile(String password, String srcFile, String destFile) {
        // Unlike decryptFile, the password is not checked first, so a seed shorter than 8 bytes
        // fails inside generateKey and null is returned. FileOutputStream creates or truncates the
        // destination but not missing parent directories.
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_PARAMETER.getBytes(CHARSET));
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, generateKey(password), ivParameterSpec);
            // The cipher's final padded block is produced when cis reaches the end of the source
            // stream, so it is written before the loop ends. Resources then close in reverse
            // order: cis, out, is.
            try (InputStream is = new FileInputStream(srcFile);
                 OutputStream out = new FileOutputStream(destFile);
                 CipherInputStream cis = new CipherInputStream(is, cipher)) {
                byte[] buffer = new byte[1024];
                int r;
                while ((r = cis.read(buffer)) > 0) {
                    out.write(buffer, 0, r);
                }
            }
            return destFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * DES解密文件
     *
     * @param password 密钥种子
     * @param srcFile  已加密的文件
     * @param destFile 解密后存放的文件名
     * @return 解密后的文件名，失败时返回null
     */
    public static String decryptFile(String password, String srcFile, String destFile) {
        // A null or short password throws instead of returning null, because generateKey needs at
        // least 8 bytes of seed.
        if (password == null || password.length() < 8) {
            throw new RuntimeException("");
        }
        try {
            // The directories and file are created before the cipher is set up, so if a later step
            // fails, an empty or partial file stays on disk while null is returned.
            File file = new File(destFile);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_PARAMETER.getBytes(CHARSET));
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, generateKey(password), ivParameterSpec);
            try (InputStream is = new FileInputStream(srcFile);
                 OutputStream out = new FileOutputStream(destFile);
                 CipherOutputStream cos = new CipherOutputStream(out, cipher)) {
                byte[] buffer = new byte[1024];
                int r;
                while ((r = is.read(buffer)) >= 0) {
                    cos.write(buffer, 0, r);
                }
            }
            return destFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // AES/ECB加解密算法/工作模式/填充方式
    private final static String CIPHER_PADDING = "AES/ECB/PKCS5Padding";

    //CBC加解密算法/工作模式/填充方式
    private final static String CIPHER_CBC_PADDING = "AES/CBC/PKCS5Padding";

    private final static String AES_ALGORITHM = "AES";

    /**
     * Empty content, or a key that is not exactly 16 characters, returns null after logging. The
     * key's UTF-8 bytes are used directly, so a 16-character ASCII key gives AES-128. Cipher
     * errors are rethrown as RuntimeException, unlike the DES helpers.
     */
    public static String encryptAes(String content, String aesKey) {
        if (TextUtils.isEmpty(content)) {
            Log.e(TAG, "AES encrypt: the content is null!");
            return null;
        }
        if (TextUtils.isEmpty(aesKey) || aesKey.length() != 16) {
            Log.e(TAG, "AES encrypt: the aesKey is null or error!");
            return null;
        }

        try {
            byte[] raw = aesKey.getBytes(ENCODING);
            SecretKeySpec keySpec = new SecretKeySpec(raw, AES_ALGORITHM);//生成加密解密需要的Key

            Cipher cipher = Cipher.getInstance(CIPHER_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            byte[] encrypted = cipher.doFinal(content.getBytes(ENCODING));

            return new String(Base64.encode(encrypted, Base64.DEFAULT));
        } catch (final Exception e) {
            Log.e(TAG, "AES encrypt exception:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors encryptAes: same checks and key handling, then Base64-decode and ECB decrypt. Errors
     * in doFinal, such as bad padding, are rethrown as RuntimeException.
     */
    public static String decryptAes(String content, String aesKey) {
        if (TextUtils.isEmpty(content)) {
            Log.e(TAG, "AES decrypt: the content is null!");
            return null;
        }
        if (TextUtils.isEmpty(aesKey) || aesKey.length() != 16) {
            Log.e(TAG, "AES decrypt: the aesKey is null or error!");
            return null;
        }

        try {
            byte[] raw = aesKey.getBytes(ENCODING);
            SecretKeySpec keySpec = new SecretKeySpec(raw, AES_ALGORITHM);//生成加密解密需要的Key

            Cipher cipher = Cipher.getInstance(CIPHER_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            byte[] encrypted1 = Base64.decode(content.getBytes(CHARSET), Base64.DEFAULT);

            byte[] decryptedData = cipher.doFinal(encrypted1);
            return new String(decryptedData, ENCODING);
        } catch (final Exception e) {
            Log.e(TAG, "AES decrypt exception:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Same checks and key handling as encryptAes, but in CBC mode with an IV built from a fixed
     * literal; text from this method is read by decryptCBCAes, not by decryptAes.
     */
    public static String encryptCBCAes(String content, String aesKey) {
        if (TextUtils.isEmpty(content)) {
            Log.e(TAG, "AES_CBC encrypt: the content is null!");
            return null;
        }
        if (TextUtils.isEmpty(aesKey) || aesKey.length() != 16) {
            Log.e(TAG, "AES_CBC encrypt: the aesKey is null or error!");
            return null;
        }

        try {
            byte[] raw = aesKey.getBytes(ENCODING);
            SecretKeySpec keySpec = new SecretKeySpec(raw, AES_ALGORITHM);//生成加密解密需要的Key

            //使用CBC模式，需要一个向量iv，可增加加密算法的强度
            IvParameterSpec iv = new IvParameterSpec("".getBytes(ENCODING));

            Cipher cipher = Cipher.getInstance(CIPHER_CBC_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

            byte[] encrypted = cipher.doFinal(content.getBytes(ENCODING));

            return new String(Base64.encode(encrypted, Base64.DEFAULT));
        } catch (final Exception e) {
            Log.e(TAG, "AES_CBC encrypt exception:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * The decrypted text is not returned as is. It goes through
     * transformPrivateKeyFromPkcs1ToPkcs8, so the result is a Base64 PKCS#8 RSA key re-encoded
     * with line breaks, or null when the plaintext is not such a key.
     */
    public static String decryptCBCAes(String content, String aesKey) {
        if (TextUtils.isEmpty(content)) {
            Log.e(TAG, "AES_CBC decrypt: the content is null!");
            return null;
        }
        if (TextUtils.isEmpty(aesKey) || aesKey.length() != 16) {
            Log.e(TAG, "AES_CBC decrypt: the aesKey is null or error!");
            return null;
        }

        try {
            byte[] raw = aesKey.getBytes(ENCODING);
            SecretKeySpec keySpec = new SecretKeySpec(raw, AES_ALGORITHM);//生成加密解密需要的Key

            //使用CBC模式，需要一个向量iv，可增加加密算法的强度
            IvParameterSpec iv = new IvParameterSpec("".getBytes(ENCODING));

            Cipher cipher = Cipher.getInstance(CIPHER_CBC_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            byte[] encrypted1 = Base64.decode(content.getBytes(CHARSET), Base64.DEFAULT);

            byte[] decryptedData = cipher.doFinal(encrypted1);

            return transformPrivateKeyFromPkcs1ToPkcs8(new String(decryptedData, ENCODING));
        } catch (final Exception e) {
            Log.e(TAG, "AES_CBC decrypt exception:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }
    /**
     * Read by signMD5, both as the value of the added "sign" entry and as the suffix after the
     * sorted pairs.
     */
    public static final String KEY = "";

    /*
    *这个是用来做host校验的
    */
    private static String[] VERIFY_HOST_NAME_ARRAY = new String[]{};

    /**
     * 获取主机名校验器。
     * 访问HTTPS的时候，主机名交由系统默认的主机名校验器校验。
     *
     * @return 主机名校验器。
     */
    public static final HostnameVerifier createHostnameVerifier() {

        // Each call returns a new verifier that rejects an empty host name and otherwise defers to
        // HttpsURLConnection's default verifier.
        return new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                // 使用系统默认的主机名校验
                if (TextUtils.isEmpty(hostname)) {
                    return false;
                }
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

}
