/*
 * Console self-test for SMHelper. Each test method round-trips a sample string and throws an
 * Exception if the result differs, then times a loop of repeated calls and prints the average
 * milliseconds per iteration. main runs only the SM2 test, which checks public-key encryption and
 * decryption, then signing and verification, with a fixed key pair.
 */
package utils.test;

import utils.SMHelper;

public class SMTest {

    public static void main(String[] args) throws Exception{
        testSM2();

    }

    private static void testSM4() throws Exception{
        System.out.println("----SM4测试开始----");
        String text = "加密文本abc";
        // Sixteen ASCII characters give a 16-byte UTF-8 key, the 128-bit size SM4 takes.
        String key = "abcdefgh12345678";
        
        System.out.println("原文："+text);
        System.out.println("密码："+key);

        String eText = SMHelper.sm4Encrypt(key,text);
        String dText = SMHelper.sm4Decrypt(key,eText);
        System.out.println("加密信息:"+eText);
        if(!dText.equals(text)){
            throw new Exception("SM4 解密不对。。。");
        }

        // Average is elapsed wall-clock ms divided by times as a double; for example, 10000
        // iterations in 2500 ms prints 0.25. Each iteration covers both encryption and decryption.
        int times = 10000;
        long start = System.currentTimeMillis();
        for (int i=0;i<times;i++){
            eText = SMHelper.sm4Encrypt(key,text);
            dText = SMHelper.sm4Decrypt(key,eText);
        }

        System.out.println(times+"次对称加密与解密平均耗时："+((System.currentTimeMillis()-start)/(double)times)+"毫秒");
        System.out.println("----SM4测试结束----\n");
    }

    private static void testSM3() throws Exception{
        System.out.println("----SM3测试开始----");
        String text = "加密文本abcs_santi";
        String hText = SMHelper.sm3Hash(text);
        System.out.println("原文："+text);
        System.out.println("哈希值："+hText);

        // Hashing the same text again must give the identical hex string; a mismatch stops the
        // test.
        if(!SMHelper.sm3verify(text,hText)){
            throw new Exception("SM3 哈希校验不通过。。。");
        }

        int times = 10000;
        long start = System.currentTimeMillis();
        for (int i=0;i<times;i++){
            hText = SMHelper.sm3Hash(text);
            SMHelper.sm3verify(text,hText);
        }

        System.out.println(times+"次哈希值生成与校验平均耗时："+((System.currentTimeMillis()-start)/(double)times)+"毫秒");
        System.out.println("----SM3测试结束----\n");

    }

    public static void testSM2() throws Exception {
        System.out.println("----SM2测试开始----");
        String text = "加密文本abcssantishijie";
        // Generation still runs through sm2GenerateKeys, but its pair is overwritten just below.
        SMHelper.SM2Keys keys = SMHelper.sm2GenerateKeys();
        // the generated pair is replaced by a fixed test key pair (public key = d·G on sm2p256v1)
        keys.setPrivateKey("5cb80254b7d63e6fa839d018c96ccd35ccd3e87f6edacb77f93133e26eca6109");
        keys.setPublicKey("04ddb6ac053dff529a3fa9046f80258d6a719dced95a3f56252fc9fc5162c720c0846236f2568300658bbee93df8e980e420f56b0f928fada374191543188b4dd5");
        System.out.println("原文："+text);
        System.out.println("私钥:"+keys.getPrivateKey());
        System.out.println("公钥:"+keys.getPublicKey());

        // The private key must recover the original text from the public-key ciphertext. SM2
        // encryption uses a fresh random value each time, so eText varies between runs while dText
        // must not.
        String eText = SMHelper.sm2Encrypt(keys.getPublicKey(),text);
        String dText = SMHelper.sm2Decrypt(keys.getPrivateKey(),eText);
        System.out.println("公钥加密信息:"+eText);
        if(!dText.equals(text)){
            throw new Exception("SM2 解密不对。。。");
        }

        // A signature made with the private key must verify under the matching public key over the
        // same text.
        String sText = SMHelper.sm2Sign(keys.getPrivateKey(),text);
        System.out.println("私钥签名信息:"+sText);
        if(!SMHelper.sm2Verify(keys.getPublicKey(),text,sText)){
            throw new Exception("SM2 签名校验不通过。。。");
        }

        // With times at 1, each printed figure is a single timed run rather than an average over
        // many.
        int times = 1;
        long start = System.currentTimeMillis();
        for (int i=0;i<times;i++){
            eText = SMHelper.sm2Encrypt(keys.getPublicKey(),text);
            dText = SMHelper.sm2Decrypt(keys.getPrivateKey(),eText);
        }
        System.out.println(times+"次非对称加密与解密平均耗时："+((System.currentTimeMillis()-start)/(double)times)+"毫秒");

        // start is reset so the signing figure excludes the encryption loop.
        start = System.currentTimeMillis();
        for (int i=0;i<times;i++){
            sText = SMHelper.sm2Sign(keys.getPrivateKey(),text);
            SMHelper.sm2Verify(keys.getPublicKey(),text,sText);
        }
        System.out.println(times+"次签名生成与校验平均耗时："+((System.currentTimeMillis()-start)/(double)times)+"毫秒");
        System.out.println("----SM2测试结束----\n");
    }


}
