package com.torrazo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
* An <code>ObjectInputStream</code> that resolves classes through the thread's context class loader,
* falling back to the default resolution when that loader does not have the class.
*/
public class ThreadClassloaderObjectInputStream extends ObjectInputStream {

    public ThreadClassloaderObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException,
        ClassNotFoundException {
        try {
            // Passing false loads the class without running its static initializers. A null
            // context loader means the bootstrap loader here, which misses application classes and
            // falls back to the default resolution.
            return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException ex) {
            return super.resolveClass(desc);
        }
    }
}
