/*
 * Public mutable record of a serial, a timestamp, a 32-byte digest and a 128-byte signature.
 */
package unnamed;

public final class ActivationPacket
{

    public ActivationPacket()
    {
        digest = new byte[32];
        signature = new byte[128];
    }

    public byte digest[];
    public long serial;
    public double timestamp;
    public byte signature[];
}
