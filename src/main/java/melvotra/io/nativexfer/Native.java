/*
 * Batches calls into the native nb3d library. execMethod writes the class simple name, object key,
 * op ordinal and arguments into a direct write buffer. flush passes the whole batch to native
 * transfer, which fills the read buffer with replies that readInt, readString and read then
 * consume in order. A reentrant lock guards the write buffer so that exec can hold it across
 * write, flush and read. Registered objects let replies carrying a key resolve back to their Java
 * object, and a single daemon thread named nb3d runs tasks given to invokeAndWait.
 */
package melvotra.io.nativexfer;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import melvotra.util.Keyable;

public class Native {

  static {
    // Loads when the class initialises, before manager is built, so the native method can be
    // called.
    System.loadLibrary("nb3d");
  }

  public static final Native manager = new Native();

  /**
   * Daemon, so this thread never keeps the JVM alive on its own.
   */
  private final ExecutorService d_nativeThread = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "nb3d");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Reentrant because exec takes the lock and then calls execMethod and flush, which lock again on
   * the same thread.
   */
  private final ReentrantLock d_writeLock = new ReentrantLock();
  /**
   * 1 << 16 is 65536 bytes, in the platform's byte order so the native side reads ints without
   * swapping.
   */
  private final ByteBuffer d_writeBuffer =
      ByteBuffer.allocateDirect(1 << 16).order(ByteOrder.nativeOrder());
  private final ByteBuffer d_readBuffer =
      ByteBuffer.allocateDirect(1 << 16).order(ByteOrder.nativeOrder());
  private final AtomicInteger d_lastKey = new AtomicInteger();
  private final Map<Integer, ANativeObject> d_objects = new ConcurrentHashMap<>();

  /**
   * Returns the number of reply bytes written into answers, which flush uses as the read limit.
   */
  private native int transfer(ByteBuffer calls, int length, ByteBuffer answers);

  public static void invokeAndWait(Runnable task) {
    invokeAndWait(Executors.callable(task));
  }

  public static <T> T invokeAndWait(Callable<T> task) {
    try {
      return manager.d_nativeThread.submit(task).get();
    } catch (InterruptedException | ExecutionException ex) {
      throw new IllegalStateException(ex);
    }
  }

  Integer nextKey() {
    // Atomic, so concurrent constructors get distinct keys; the first key handed out is 1.
    return d_lastKey.incrementAndGet();
  }

  void register(ANativeObject obj) {
    d_objects.put(obj.getKey(), obj);
  }

  public void lockWriteBuffer() {
    d_writeLock.lock();
  }

  public void unlockWriteBuffer() {
    d_writeLock.unlock();
  }

  public void execMethod(Class cls, Keyable obj, Enum op, Object... args) {
    lockWriteBuffer();
    int start = d_writeBuffer.position();
    try {
      write(cls, obj, op, args);
    } catch (BufferOverflowException ex) {
      d_writeBuffer.position(start);
      flush();
      write(cls, obj, op, args);
    } finally {
      unlockWriteBuffer();
    }
  }

  /**
   * Record layout, for example a render call on RenderWindow: 4 + 12 bytes for the name, 4 for the
   * key, 4 for the ordinal and 16 for four int arguments, 40 bytes in all.
   */
  private void write(Class cls, Keyable obj, Enum op, Object[] args) {
    writeString(cls.getSimpleName());
    d_writeBuffer.putInt(obj.getKey());
    d_writeBuffer.putInt(op.ordinal());
    for (Object arg : args) {
      if (arg instanceof Integer) {
        d_writeBuffer.putInt((Integer) arg);
      } else if (arg instanceof Keyable) {
        d_writeBuffer.putInt(((Keyable) arg).getKey());
      } else {
        writeString((String) arg);
      }
    }
  }

  private void writeString(String str) {
    byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
    // The prefix counts UTF-8 bytes, not chars: a single two-byte char writes length 2.
    d_writeBuffer.putInt(bytes.length);
    d_writeBuffer.put(bytes);
  }

  public void flush() {
    lockWriteBuffer();
    // Clearing first drops any unread replies, and the limit makes reads past the reply throw
    // BufferUnderflowException.
    d_readBuffer.clear();
    d_readBuffer.limit(transfer(d_writeBuffer, d_writeBuffer.position(), d_readBuffer));
    d_writeBuffer.clear();
    unlockWriteBuffer();
  }

  public int readInt() {
    return d_readBuffer.getInt();
  }

  public String readString() {
    byte[] bytes = new byte[d_readBuffer.getInt()];
    d_readBuffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public <T> T exec(Class cls, Keyable obj, Enum op, Supplier<T> reader, Object... args) {
    lockWriteBuffer();
    // Holding the lock across all three steps keeps another thread from flushing in between and
    // overwriting this call's reply.
    try {
      execMethod(cls, obj, op, args);
      flush();
      return reader.get();
    } finally {
      unlockWriteBuffer();
    }
  }

  public <T> T execGet(Class cls, Keyable obj, Enum op, Class<T> type, Object... args) {
    return exec(cls, obj, op, () -> type.cast(read(type)), args);
  }

  /**
   * Integer and Float read their value directly; any other type reads an int key and looks up the
   * registered object, giving null for an unknown key.
   */
  private Object read(Class type) {
    if (type == Integer.class) {
      return readInt();
    } else if (type == Float.class) {
      return d_readBuffer.getFloat();
    }
    return d_objects.get(readInt());
  }

}
