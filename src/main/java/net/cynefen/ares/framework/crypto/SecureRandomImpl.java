/*
 * Hands a private SPI to the SecureRandom constructor, so every nextBytes and setSeed call lands
 * in Sha1CounterSpi. The SPI keeps the seed bytes gathered so far, a 64-bit block counter and one
 * 20-byte output block. Blocks are hashed only when needed and handed out byte by byte across
 * calls, so two 10-byte requests return the same bytes as one 20-byte request. Setting a seed
 * discards the current block and restarts the counter.
 */
package net.cynefen.ares.framework.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A SecureRandom that, once seeded, always gives the same bytes for the same seed, so a key
 * derived from it (see AESUtil) can be derived again later. Output is SHA-1 over the seed
 * followed by an 8-byte block counter. Without a seed it seeds itself from the system source
 * on first use.
 */
public class SecureRandomImpl extends SecureRandom {

    private static final long serialVersionUID = 1L;

    public SecureRandomImpl() {
        // A null provider: the SPI is used directly rather than looked up by name.
        super(new Sha1CounterSpi(), null);
    }

    /**
     * All state changes happen under the instance lock, so concurrent nextBytes calls get
     * separate, consecutive slices of the same stream.
     */
    private static final class Sha1CounterSpi extends SecureRandomSpi {

        private static final long serialVersionUID = 1L;

        /**
         * The SHA-1 digest length in bytes, and so the size of each output block.
         */
        private static final int BLOCK_SIZE = 20;

        /**
         * All seed bytes given so far, in order; each block hashes all of them.
         */
        private byte[] mSeed = new byte[0];

        private boolean mSeeded = false;

        /**
         * Number of the next block to hash; it is fed to the digest after the seed.
         */
        private long mCounter = 0;

        private final byte[] mBlock = new byte[BLOCK_SIZE];

        /**
         * Bytes of mBlock already handed out; BLOCK_SIZE means a new block is needed.
         */
        private int mBlockUsed = BLOCK_SIZE;

        @Override
        protected synchronized void engineSetSeed(byte[] seed) {
            // More seed adds to what was given before and restarts the output.
            byte[] all = new byte[mSeed.length + seed.length];
            System.arraycopy(mSeed, 0, all, 0, mSeed.length);
            System.arraycopy(seed, 0, all, mSeed.length, seed.length);
            mSeed = all;
            // After any setSeed, the output depends only on the seed bytes; no system randomness
            // is mixed in later.
            mSeeded = true;
            mCounter = 0;
            // Forces a new block on the next read, so bytes left over from the previous seed are
            // never handed out.
            mBlockUsed = BLOCK_SIZE;
        }

        @Override
        protected synchronized void engineNextBytes(byte[] bytes) {
            if (!mSeeded) {
                // Without a prior setSeed, 20 system seed bytes are used, so this output differs
                // from run to run and cannot be reproduced.
                engineSetSeed(new SecureRandom().generateSeed(BLOCK_SIZE));
            }
            MessageDigest digest = sha1();
            int done = 0;
            while (done < bytes.length) {
                if (mBlockUsed == BLOCK_SIZE) {
                    // Block k is SHA-1 over the seed followed by k as 8 bytes.
                    digest.reset();
                    digest.update(mSeed);
                    // Emits the counter most significant byte first; counter 1, for example, gives
                    // seven zero bytes and then 0x01.
                    for (int i = 7; i >= 0; i--) {
                        digest.update((byte) (mCounter >>> (i * 8)));
                    }
                    System.arraycopy(digest.digest(), 0, mBlock, 0, BLOCK_SIZE);
                    // Each new block uses the next counter value, so successive blocks for one
                    // seed come from different digest inputs.
                    mCounter++;
                    mBlockUsed = 0;
                }
                // Copies whichever is smaller, what is left of the block or what the caller still
                // needs. For 32 bytes from a fresh state, 20 come from block 0 and 12 from block
                // 1, leaving 8 for the next call.
                int n = Math.min(BLOCK_SIZE - mBlockUsed, bytes.length - done);
                System.arraycopy(mBlock, mBlockUsed, bytes, done, n);
                mBlockUsed += n;
                done += n;
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            // Seed requests go to a platform SecureRandom, not to this reproducible stream.
            return new SecureRandom().generateSeed(numBytes);
        }

        /**
         * A new MessageDigest for each engineNextBytes call; if SHA-1 is missing, that becomes an
         * unchecked error.
         */
        private static MessageDigest sha1() {
            try {
                return MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-1 not available", e);
            }
        }
    }
}
