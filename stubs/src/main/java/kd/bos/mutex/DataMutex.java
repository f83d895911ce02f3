// Stand-in for the host platform: DataMutex, written from its callers.
package kd.bos.mutex;

public class DataMutex {
}
