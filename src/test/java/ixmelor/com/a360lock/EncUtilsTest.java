/*
 * Checks the share-link encryption. A share's JSON encrypted under the key generated from one user
 * id must decrypt back only under that same id's key. A key from another id must either fail
 * padding or give different text.
 */
package ixmelor.com.a360lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import javax.crypto.SecretKey;

public class EncUtilsTest {

    @Test
    public void shareLinkComesBackOnlyWithTheHoldersKey() throws Exception {
        String share = "{\"id\":\"s1\",\"padlock\":{\"id\":\"p1\"},\"user\":{\"id\":\"u1\"}}";
        byte[] cipherText = EncUtils.encryptMsg(share, EncUtils.generateKey("u1"));

        assertEquals(share, EncUtils.decryptMsg(cipherText, EncUtils.generateKey("u1")));
        String other;
        try {
            other = EncUtils.decryptMsg(cipherText, EncUtils.generateKey("u2"));
        } catch (javax.crypto.BadPaddingException e) {
            other = null;
        }
        assertNotEquals(share, other);
    }
}
