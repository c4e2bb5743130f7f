/*
 * Declares no members of its own and only extends Digest.
 */
package org.bouncycastle.crypto;

public interface ExtendedDigest
    extends Digest
{
}
