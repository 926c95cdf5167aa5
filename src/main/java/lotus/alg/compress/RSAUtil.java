/*
 * Generates RSA key pairs and encrypts or decrypts with them through the JDK's javax.crypto API.
 * generateKeysRSA returns one text block with the private key as Base64 PKCS#8 bytes and the
 * public key as Base64 X.509 bytes. The same block repeats both keys as RSAKeyValue XML, each
 * number written as unsigned big-endian bytes in Base64. The string overloads of encode and decode
 * accept the Base64 Java encodings, rebuild the key object and pass it to the key overloads.
 * javax.crypto.Cipher is written out in full because this package has its own Cipher class.
 */
package lotus.alg.compress;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAUtil {
        
    /**
     * 产生private key和public key ,numBits可取为1024 2048等
     */
    public static String generateKeysRSA(int numBits) throws Exception
    {

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // numBits sets the modulus length; the provider rejects sizes it does not support.
        keyGen.initialize(numBits); /* 产生密钥 */

        KeyPair keyPair = keyGen.genKeyPair();

        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)keyPair.getPrivate();

        RSAPublicKey publicKey =  (RSAPublicKey) keyPair.getPublic() ;

        byte[] privateKeyBytes = privateKey.getEncoded();
        byte[] publicKeyBytes = publicKey.getEncoded();

        StringBuilder ret = new StringBuilder(4096); 

        ret.append("rsa private key for java").append(":\r\n");
        ret.append(Base64.encode(privateKeyBytes));
        ret.append("\r\n\r\n");
        ret.append("rsa public key for java").append(":\r\n");
        ret.append(Base64.encode(publicKeyBytes));
        ret.append("\r\n\r\n");
        ret.append("rsa private key for c#").append(":\r\n");
            
        ret.append("<RSAKeyValue><Modulus>");
        // BigInteger.toByteArray is two's complement, so a value with its top bit set gains a
        // leading zero byte; a 1024-bit modulus comes out as 129 bytes and is trimmed to 128.
        ret.append(Base64.encode(trimLeadingZero(privateKey.getModulus().toByteArray())));
        ret.append("</Modulus><Exponent>");
        ret.append(Base64.encode(trimLeadingZero(privateKey.getPublicExponent().toByteArray())));
        ret.append("</Exponent><P>");
        ret.append(Base64.encode(trimLeadingZero(privateKey.getPrimeP().toByteArray())));
        ret.append("</P><Q>");
        ret.append(Base64.encode(trimLeadingZero(privateKey.getPrimeQ().toByteArray())));
        ret.append("</Q><DP>");
        ret.append(Base64.encode(trimLeadingZero(privateKey.getPrimeExponentP().toByteArray())));
        ret.append("</DP><DQ>");
        ret.append(Base64.encode(trimLeadingZero(privateKey.getPrimeExponentQ().toByteArray())));
        ret.append("</DQ><InverseQ>");
        ret.append(Base64.encode(trimLeadingZero(privateKey.getCrtCoefficient().toByteArray())));
        ret.append("</InverseQ><D>");
        ret.append(Base64.encode(trimLeadingZero(privateKey.getPrivateExponent().toByteArray())));
        ret.append("</D></RSAKeyValue>");
        ret.append("\r\n\r\n");
            

        ret.append("rsa public key for c#").append(":\r\n");

        byte[] publicKeyMForCsharp = trimLeadingZero(publicKey.getModulus().toByteArray());
        byte[] publicKeyEForCsharp = trimLeadingZero(publicKey.getPublicExponent().toByteArray());

        ret.append("<RSAKeyValue><Modulus>").append(Base64.encode(publicKeyMForCsharp)).append("</Modulus>"+
            "<Exponent>").append(Base64.encode(publicKeyEForCsharp)).append("</Exponent></RSAKeyValue>\r\n");
        return ret.toString();
        }

    /**
     * 采用public key加密
     */
    public  static byte[] encode(byte[] data, String publicKey) throws Exception
        {
            //产生公钥
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // Base64.decode skips characters outside the alphabet, so a key pasted with its line
            // breaks still decodes.
            byte[] publicKeyBytes = Base64.decode(publicKey);

            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes) ;
            
            PublicKey key = keyFactory.generatePublic(publicKeySpec);

            return encode(data, key);
        }

    /**
     * 采用public key加密（使用public key的java格式）
     */
    public  static byte[] encode(byte[] data, PublicKey publicKey) throws Exception {
        // "RSA" with no mode or padding uses the provider's default transformation; doFinal throws
        // if data is longer than that padding allows for the key size.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
        }

    /**
     * 采用private key 解密
     */
    public static byte[] decode(byte[] data, String privateKey) throws Exception
        {

            byte[] privateKeyBytes = Base64.decode(privateKey);
            //私钥的格式采用java产生的java的格式

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // Expects the PKCS#8 bytes that generateKeysRSA prints under "rsa private key for
            // java".
            EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes) ;

            PrivateKey key = keyFactory.generatePrivate(privateKeySpec);

            return decode(data, key);
        }

    /**
     * 采用private key 解密
     */
    public static byte[] decode(byte[] data, PrivateKey privateKey) throws Exception
        {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        }
        
        /**
         * 由于计算出来java自有的密钥头部会多出0,为了跟c#相兼容， 
         * 所以把头部的0去了, 但该函数不保证对一般的情况有效
         */
        private static byte[] trimLeadingZero(byte[] data)
        {
            // Counts zero bytes up to the first nonzero one; an all-zero array yields an empty
            // result.
            int zeroCount = 0;
            for(int idx = 0;idx < data.length; idx++)
            {
                if (data[idx] == 0)
                    zeroCount++;
                else
                    break;
            }
            
            byte [] ret = new byte[data.length - zeroCount];
            
            System.arraycopy(data, zeroCount, ret, 0, data.length - zeroCount);
            
            return ret;
        }
        
        
        public static void main(String[] args) throws Exception
        {
            System.out.println(RSAUtil.generateKeysRSA(1024));
        }
}
