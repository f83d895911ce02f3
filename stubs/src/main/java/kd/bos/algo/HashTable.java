// Stand-in for the host platform: HashTable, written from its callers.
package kd.bos.algo;

public class HashTable {
}
