package unnamed;

public final class ActivationPacket
{

    public ActivationPacket()
    {
        token = new byte[32];
        payload = new byte[128];
    }

    public byte token[];
    public long serial;
    public double value;
    public byte payload[];
}
