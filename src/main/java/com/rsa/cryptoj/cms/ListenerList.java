/*
 * Fans each object-creation callback out to every registered listener, in the order the listeners
 * were added, and keeps them in a growable array. Listeners are only ever appended, and nothing
 * removes them. A listener that throws stops delivery to the listeners after it for that event.
 */
package com.rsa.cryptoj.cms;

/**
 * This class is used to bundle together a list of creation listeners
 * and repeat the messages sent to this object to all listeners on
 * the list.
 */
class ListenerList implements ObjectCreationListener
{
    /**
     * Number of occupied slots; the entries at index count and above are unused.
     */
    private int count;
    /**
     * Starts with room for three listeners and doubles whenever it is full.
     */
    private ObjectCreationListener[] listeners = new ObjectCreationListener[3];

    public void add(ObjectCreationListener listener)
    {
        // A full array is copied into one twice as long: the fourth add moves three entries into
        // six slots, and the seventh moves six into twelve.
        if (count == listeners.length)
        {
            ObjectCreationListener[] tmp = new ObjectCreationListener[listeners.length*2];
            System.arraycopy(listeners, 0, tmp, 0, listeners.length);
            listeners = tmp;
        }
        // Duplicates are kept, so a listener added twice is called twice for each event.
        listeners[count++] = listener;
    }

    @Override
    public void onMac(String alg)
    {
        // The loop stops at count rather than the array length, which skips the unused null slots.
        for (int i=0;i<count;i++)
            listeners[i].onMac(alg);
    }

    @Override
    public void onMessageDigest(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onMessageDigest(alg);
    }

    @Override
    public void onSymmetricCipher(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onSymmetricCipher(alg);
    }

    @Override
    public void onAsymmetricCipher(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onAsymmetricCipher(alg);
    }

    @Override
    public void onKeyWrapCipher(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onKeyWrapCipher(alg);
    }

    @Override
    public void onSignature(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onSignature(alg);
    }

    @Override
    public void onKdf(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onKdf(alg);
    }

    @Override
    public void onKeyPairGenerator(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onKeyPairGenerator(alg);
    }

    @Override
    public void onKeyGenerator(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onKeyGenerator(alg);
    }

    @Override
    public void onRandom(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onRandom(alg);
    }

    @Override
    public void onKeyAgreement(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onKeyAgreement(alg);
    }

    @Override
    public void onParamGenerator(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onParamGenerator(alg);
    }

    @Override
    public void onPublicKey(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onPublicKey(alg);
    }

    @Override
    public void onPrivateKey(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onPrivateKey(alg);
    }

    @Override
    public void onSecretKey(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onSecretKey(alg);
    }

    @Override
    public void onParameters(String alg)
    {
        for (int i=0;i<count;i++)
            listeners[i].onParameters(alg);
    }
}
