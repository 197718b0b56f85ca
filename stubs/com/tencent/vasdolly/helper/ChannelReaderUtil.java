// Stand-in for VasDolly's ChannelReaderUtil, which no registry serves here: own code that reads the
// channel written into the installed package file as its zip comment.
package com.tencent.vasdolly.helper;

import android.content.Context;

import java.io.IOException;
import java.util.zip.ZipFile;

public final class ChannelReaderUtil {
  /** The package file's comment, or null where it has none or cannot be read. */
  public static String getChannel(Context context) {
    try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
      return apk.getComment();
    } catch (IOException e) {
      return null;
    }
  }
}
