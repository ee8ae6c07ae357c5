/*
 * Checks that SerializeHelper round-trips an object, and that when reading it resolves a class
 * known only to the thread's context class loader.
 */
package com.torrazo.util;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.tools.ToolProvider;

import org.junit.Test;

public class SerializeHelperTest {

  @Test
  public void objectRoundTrips() throws Exception {
    Date d = new Date(12345L);
    assertEquals(d, SerializeHelper.DeserializeObject(SerializeHelper.SerializeObject(d)));
  }

  @Test
  public void classOnlyTheContextClassLoaderHasIsResolved() throws Exception {
    Path dir = Files.createTempDirectory("own");
    Path source = dir.resolve("OwnPayload.java");
    // OwnPayload is compiled at run time into a temporary directory, so only the URLClassLoader
    // below can load it; the test's own loader cannot.
    Files.writeString(source, "public class OwnPayload implements java.io.Serializable {}");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
    ClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()});
    Object own = loader.loadClass("OwnPayload").getDeclaredConstructor().newInstance();
    byte[] data = SerializeHelper.SerializeObject(own);
    Thread t = Thread.currentThread();
    ClassLoader before = t.getContextClassLoader();
    // The context loader is swapped only for the read and restored in finally, so later code keeps
    // the original loader. assertSame on the class shows that the class came from that loader.
    t.setContextClassLoader(loader);
    try {
      assertSame(own.getClass(), SerializeHelper.DeserializeObject(data).getClass());
    } finally {
      t.setContextClassLoader(before);
    }
  }
}
