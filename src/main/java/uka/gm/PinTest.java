/*
 * Calls the native pinIt twice on a String and twice on a byte array, printing the string around
 * the first call.
 */
package uka.gm;

public class PinTest
{
  static byte[] buffer = new byte[4096];
  static String str = "Hello World";

  static { 
    System.loadLibrary("uka_gm_PinTest");
  }

  public static void main(String[] args)
  {
    System.err.println("debug: string: "+str);
    System.err.flush();
    pinIt(str);
    System.err.println("debug: string: "+str);
    System.err.flush();
    pinIt(str);
    pinIt(buffer);
    // A still-zero first byte after pinIt is reported as a copy and exits with status 1.
    if (buffer[0] == 0) {
      System.err.println("error: got a copy.");
      System.err.flush();
      System.exit(1);
    }
    pinIt(buffer);
  }

  static native void pinIt(byte[] data);
  static native void pinIt(String str);
}
