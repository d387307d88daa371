/*
 * Runs a console loop that encrypts or decrypts one file at a time with a password. Encryption
 * writes a BCrypt hash of the password, then the file bytes XORed with the password bytes.
 * Decryption checks the password against that stored hash and applies the same XOR to the rest.
 * The output name gains or loses an .enc suffix.
 */
package mine.learn.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

import org.mindrot.jbcrypt.BCrypt;

public class App {
  private static final int bufSize = 8*1024*1024;

  public static File encrypt(File file, String parentName, String password) throws IOException{
    FileInputStream in = new FileInputStream(file);
    File tmp = new File(parentName,file.getName()+".enc");
    FileOutputStream os = new FileOutputStream(tmp);
    
    // The hash goes first so decrypt can verify the password before reading the body.
    String hash_password = BCrypt.hashpw(password, BCrypt.gensalt());
    os.write(hash_password.getBytes());
    byte[] key = password.getBytes();
    byte[] b = new byte[bufSize];
    int c;
    while((c=in.read(b))!=-1){
      // Each byte is XORed with every key byte in turn, which equals one XOR with the XOR of all
      // key bytes; for key "ab" that is 0x61^0x62 = 0x03, so running the loop twice restores the
      // data.
      for(int i=0;i<c;i++){
        for(int j=0;j<key.length;j++)
        b[i] ^= key[j];
      }
      os.write(b,0,c);
    }

    in.close();
    os.close();

    return tmp;
  }

  private static String getOriginalName(String name){
    int idx = name.lastIndexOf(".");
    // Compares the text after the last dot, so "a.txt.enc" yields "a.txt".
    if(!"enc".equals(name.substring(idx+1)))
      throw new IllegalArgumentException("不是.enc文件！");
    return name.substring(0,idx);
  }

  public static File decrypt(File file, String parentName, String password) throws IOException{
    File tmp = new File(parentName,getOriginalName(file.getName()));
    FileInputStream in = new FileInputStream(file);
    // the file starts with the 60-byte BCrypt hash of the password
    byte[] hash_password = new byte[60];
    in.read(hash_password);

    // The password is checked before the output file is opened, so a wrong password creates no
    // output; main matches this exact message to decide whether to re-prompt.
    boolean ok = BCrypt.checkpw(password, new String(hash_password));
    if(!ok){
      in.close();
      throw new IllegalArgumentException("密码不正确！");
    }

    FileOutputStream os = new FileOutputStream(tmp);

    byte[] key = password.getBytes();
    byte[] b = new byte[bufSize];
    int c;
    while((c=in.read(b))!=-1){
      for(int i=0;i<c;i++){
        for(int j=0;j<key.length;j++)
        b[i] ^= key[j];
      }
      os.write(b,0,c);
    }
    
    in.close();
    os.close();
    return tmp;
  }

  public static boolean isPalidrom(String str){
    int n = str.length()-1;
    // For "abcba", n is 4 and t is 2, comparing pairs 0-4, 1-3 and 2-2; an empty string gives t =
    // -1 and returns true, so main also rejects an empty password.
    int t = n>>1;
    for(int i=0;i<=t;i++){
      if(str.charAt(i)!=str.charAt(n-i)) return false;
    }
    return true;
  }

  //目前未支持目录递归加密解密
  public static void main(String[] args) throws IOException {
    Scanner scanner = new Scanner(System.in);
    while(true){
    System.out.println("文件名：");
    String fileName = scanner.nextLine();
    File file = new File(fileName);
    if(!file.exists()){
      System.err.println("文件不存在！");
      continue;
    }
    System.out.println("加密(1)还是解密(2)？");
    int op;
    // Non-numeric input becomes 0, which matches neither branch and goes straight to the continue
    // prompt.
    try{ op = Integer.parseInt(scanner.nextLine()); }catch(NumberFormatException e){ op = 0; }
    if(op==1){
      System.out.println("加密文件的输出位置：");
      String path = scanner.nextLine();
      String pwd;
      while(true){
        System.out.println("输入密码：");
        pwd = scanner.nextLine();
        if(!isPalidrom(pwd)) break;
        System.err.println("请重新输入密码");
      }
      File encrypt = encrypt(file, path, pwd);
      System.out.println("已加密的文件名："+encrypt.getName());
    }
    else if(op==2){
      System.out.println("解密文件的输出位置：");
      String path = scanner.nextLine();
      System.out.println("输入密码：");
      String pwd = scanner.nextLine();
      while(true){
        try{
          File decrypt = decrypt(file, path, pwd);
          System.out.println("已解密的文件名："+decrypt.getName());
          break;
        }catch(IllegalArgumentException e){
          e.printStackTrace();
          System.out.println("\n");
          String msg = e.getMessage();
          // Only a wrong password loops; any other IllegalArgumentException, such as a name
          // without .enc, ends the attempt.
          if("密码不正确！".equals(msg)){
            System.out.println("输入密码：");
            pwd = scanner.nextLine();
          }
          else break;
        }
        
      }
      
    }
    System.out.println("是否继续？（Y/N）");
    String bs = scanner.nextLine();
    if("N".equalsIgnoreCase(bs)||"No".equalsIgnoreCase(bs)){
      System.out.println("bye!");
      scanner.close();
      return;
    }
  }
}
}
