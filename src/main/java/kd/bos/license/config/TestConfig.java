/*
 * Reads the classpath resource licenseControl_src.xml and joins its lines. It encrypts the text
 * with LicenseConfigHelper.StringToEncryString, writes the result to a fixed file path, then
 * passes that result to EncryStringToString. The nested try/finally blocks close the writer,
 * reader and stream in reverse order of opening, attaching close failures as suppressed. Any
 * failure ends as a KDException with configNotFound.
 */
package kd.bos.license.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TestConfig
{
  public static void main(String[] paramArrayOfString)
  {
    try
    {
      // The path is resolved from the classpath root. A missing resource gives null, and the
      // InputStreamReader constructor then throws NullPointerException, which lands in the outer
      // catch.
      InputStream localInputStream = LicenseConfig.class.getResourceAsStream("/licenseControl_src.xml");Throwable localObject1 = null;
      try { BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localInputStream));Throwable localObject2 = null;
        try {
          // FileWriter creates the target file or overwrites it.
          BufferedWriter localBufferedWriter = new BufferedWriter(new FileWriter("D:/workspace-neon/bos-license-business/src/main/resource/licenseControl2.config"));Throwable localObject3 = null;
          try {
            StringBuilder localStringBuilder = new StringBuilder();
            String str = "";
            while ((str = localBufferedReader.readLine()) != null) {
              // readLine strips line terminators, so the lines are joined with no separators.
              localStringBuilder.append(str);
            }
            String str1 = LicenseConfigHelper.StringToEncryString(localStringBuilder.toString());
            localBufferedWriter.write(str1);
            // The return value is discarded, so this call only has an effect if it throws.
            LicenseConfigHelper.EncryStringToString(str1);
          }
          catch (Throwable localThrowable7)
          {
            localObject3 = localThrowable7; throw localThrowable7;
          } finally {
            if (localBufferedWriter != null)
              if (localObject3 != null)
                try { localBufferedWriter.close(); } catch (Throwable localThrowable8) { localObject3.addSuppressed(localThrowable8); }  else
                localBufferedWriter.close(); 
          }
        }
        catch (Throwable localThrowable5) {
          localObject2 = localThrowable5; throw localThrowable5;
        } finally {
          if (localBufferedReader != null)
            if (localObject2 != null)
              try { localBufferedReader.close(); } catch (Throwable localThrowable9) { localObject2.addSuppressed(localThrowable9); }  else
              localBufferedReader.close(); 
        }
      } catch (Throwable localThrowable3) { localObject1 = localThrowable3; throw localThrowable3; } finally {
        if (localInputStream != null)
          if (localObject1 != null)
            try { localInputStream.close(); } catch (Throwable localThrowable10) { localObject1.addSuppressed(localThrowable10); }  else
            localInputStream.close();
      }
    }
    catch (Throwable localThrowable1) {
      // Every Throwable, including write or encryption failures, is reported as this same error,
      // and the original cause is not passed on.
      throw new KDException(BosErrorCode.configNotFound, new Object[] { "can't found licenseControl_src.xml" });
    }
  }
}
