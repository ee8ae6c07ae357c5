package com.torrazo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
* This class provides utility methods for serializing objects to and deserializing objects from
* <code>byte[]</code> representations.
*/
public class SerializeHelper {

    /**
     * Convert the <code>Object</code> into <code>byte[]</code> representation
     *  through an ObjectOutputStream.
     * @param obj the object to serialize
     * @throws IOException if there are any I/O problems
     */
    public static byte[] SerializeObject(Object obj)throws IOException,
        ClassNotFoundException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(obj);
        out.flush();
        return bos.toByteArray();
    }

    /**
     * Deserializes an object from the specified serialized byte[] buffer.
     *
     * @param objectData the serialized object, must not be null
     * @return the deserialized object
     * @throws IllegalArgumentException if <code>objectData</code> is <code>null</code>
     * @throws IOException if there are any I/O problems
     */
    public static Object DeserializeObject(byte[] objectData) throws IOException,
        ClassNotFoundException {
        Object obj = null;
        ObjectInputStream ois = null;

        if(objectData == null)
          throw new IllegalArgumentException("The byte[] must not be null");
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(objectData);
            ois = new ObjectInputStream(bis);
            obj = ois.readObject();
        }
        catch (ClassNotFoundException ex) {
            // ois is set to null so that the finally block does not close it a second time.
            try {
                if (ois != null){
                    ois.close();
                    ois = null;
                }
            }
            catch (IOException ex1) {
                ois = null;
            }
            // the stream was closed, so the data is read again through the thread's class loader
            return deserialize(new ByteArrayInputStream(objectData));
        }
        finally {
            // Close errors are ignored so that they cannot replace the object just read or the
            // exception in flight.
            try {
                if (ois != null) {
                    ois.close();
                    ois = null;
                }
            }
            catch (IOException ex1) {
            }
        }

        return obj;
    }

    /**
     * Deserializes an object from the specified stream, resolving classes through the thread's class loader.
     *
     * @param inputStream the serialized object input stream, must not be null
     * @return the deserialized object
     * @throws IllegalArgumentException if <code>inputStream</code> is <code>null</code>
     * @throws IOException if there are any I/O problems
     */
    public static Object deserialize(InputStream inputStream) throws IOException,
        ClassNotFoundException {
        ObjectInputStream in = null;
        if(inputStream == null){
            throw new IllegalArgumentException("The InputStream must not be null");
        }

        try {
            in = new ThreadClassloaderObjectInputStream(inputStream);
            return in.readObject();
        }
        finally {
            // A close failure is ignored so that it cannot hide the result of readObject or its
            // exception.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException ex) {
            }
        }
    }

}
