/*
 * Tests exercise App in two ways: through its console session, by feeding scripted answers on
 * standard input and capturing both output streams, and by calling its static encrypt, decrypt and
 * palindrome checks directly. Each test works in its own temporary folder, so tests share no
 * files.
 */
package mine.learn.encrypt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mindrot.jbcrypt.BCrypt;

public class AppTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes two UTF-8 lines, one of them non-ASCII, so a round trip must keep multibyte bytes
   * intact; call it at most once per test, since newFile fails if a.txt already exists.
   */
  private File plain() throws Exception {
    File file = tmp.newFile("a.txt");
    Files.write(file.toPath(), "line one\n第二行\n".getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test(timeout = 30000)
  public void sessionEncryptsAndDecryptsBack() throws Exception {
    File file = plain(), foreign = tmp.newFile("other.enc");
    File out = tmp.newFolder("out"), back = tmp.newFolder("back");
    // The session reads this script one line at a time, so the order matters; each stderr message
    // asserted below has to come from one of these answers, and the final N should end the
    // session.
    String input = String.join("\n", tmp.getRoot() + "/missing.txt", file.getPath(), "1",
        out.getPath(), "aba", "secret", "Y", file.getPath(), "2", back.getPath(), "secret", "Y",
        foreign.getPath(), "2", back.getPath(), "secret", "Y", out.getPath() + "/a.txt.enc", "2",
        back.getPath(), "wrong", "secret", "N") + "\n";
    ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
    InputStream in = System.in;
    PrintStream o = System.out, e = System.err;
    // The process-wide streams are swapped only inside try and restored in finally, so a failing
    // session cannot leave later tests using the fake streams.
    try {
      System.setIn(new ByteArrayInputStream(input.getBytes()));
      System.setOut(new PrintStream(stdout, true, "UTF-8"));
      System.setErr(new PrintStream(stderr, true, "UTF-8"));
      App.main(new String[0]);
    } finally {
      System.setIn(in);
      System.setOut(o);
      System.setErr(e);
    }
    String err = stderr.toString("UTF-8");
    assertTrue(err.contains("文件不存在！"));
    assertTrue(err.contains("请重新输入密码"));
    assertTrue(err.contains("密码不正确！"));
    assertTrue(err.contains("不是.enc文件！"));
    assertTrue(stdout.toString("UTF-8").endsWith("bye!\n"));
    // The decrypted copy must match the original byte for byte, non-ASCII line included.
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(back, "a.txt").toPath()));
  }

  @Test
  public void encFileHoldsHashAndHiddenBody() throws Exception {
    File file = plain();
    File enced = App.encrypt(file, tmp.getRoot().getPath(), "secret");
    byte[] enc = Files.readAllBytes(enced.toPath());
    // A BCrypt hash is 60 characters, so the file must start with the password hash, and the rest
    // must not be the plain bytes.
    assertTrue(BCrypt.checkpw("secret", new String(enc, 0, 60)));
    assertFalse(Arrays.equals(Files.readAllBytes(file.toPath()), Arrays.copyOfRange(enc, 60, enc.length)));
    try {
      App.decrypt(enced, tmp.newFolder().getPath(), "wrong");
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("密码不正确！", ex.getMessage());
    }
  }

  @Test
  public void decryptRefusesFileNotNamedEnc() throws Exception {
    File back = tmp.newFolder();
    try {
      App.decrypt(plain(), back.getPath(), "secret");
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("不是.enc文件！", ex.getMessage());
    }
    // The refusal must come before anything is written to the target folder.
    assertEquals(0, back.list().length);
  }

  @Test
  public void palindromesAreFound() {
    assertTrue(App.isPalidrom("aba"));
    // An empty string counts as a palindrome.
    assertTrue(App.isPalidrom(""));
    assertFalse(App.isPalidrom("secret"));
  }
}
