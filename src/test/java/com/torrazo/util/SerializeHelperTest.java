package com.torrazo.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

import org.junit.Test;

public class SerializeHelperTest {

  public static class Payload implements Serializable {
  }

  /** Defines its own copy of Payload, so the class it resolves can be told from the test's. */
  static class OwnPayloadLoader extends ClassLoader {
    OwnPayloadLoader() { super(SerializeHelperTest.class.getClassLoader()); }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (!name.equals(Payload.class.getName())) return super.loadClass(name, resolve);
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c != null) return c;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
          byte[] b = in.readAllBytes();
          return defineClass(name, b, 0, b.length);
        } catch (java.io.IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }
    }
  }

  @Test
  public void objectRoundTrips() throws Exception {
    Date d = new Date(12345L);
    assertEquals(d, SerializeHelper.DeserializeObject(SerializeHelper.SerializeObject(d)));
  }

  @Test
  public void deserializeResolvesThroughTheContextClassLoader() throws Exception {
    ClassLoader loader = new OwnPayloadLoader();
    Object own = loader.loadClass(Payload.class.getName()).getDeclaredConstructor().newInstance();
    byte[] data = SerializeHelper.SerializeObject(own);
    Thread t = Thread.currentThread();
    ClassLoader before = t.getContextClassLoader();
    t.setContextClassLoader(loader);
    try {
      assertSame(own.getClass(), SerializeHelper.deserialize(new ByteArrayInputStream(data)).getClass());
    } finally {
      t.setContextClassLoader(before);
    }
  }
}
