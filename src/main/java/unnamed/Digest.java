/*
 * Contract for a digest: feed bytes with update, collect with doFinal.
 */
package unnamed;

public interface Digest {

  String getAlgorithm();

  int getDigestLength();

  void update(byte[] in, int off, int len);

  int doFinal(byte[] out, int off);

  void reset();
}
