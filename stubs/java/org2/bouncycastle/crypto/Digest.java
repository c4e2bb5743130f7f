// Stand-in for the message digest interface of the Bouncy Castle copy under org2.bouncycastle
// (org2.bouncycastle.crypto.Digest), which the tree lacks: ExtendedDigest extends it, and no
// caller uses a member of either.
package org2.bouncycastle.crypto;

public interface Digest
{
}
