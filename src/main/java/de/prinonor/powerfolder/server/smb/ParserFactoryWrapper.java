/*
 * Wraps JFileServer's packet parser factory for this server, which speaks SMB1 (the NT LM 0.12
 * dialect) only. SMB1 packets go to the wrapped factory's parser; an SMB2 or SMB3 packet is
 * refused with a log line telling that the client has to allow SMB1 (for Samba clients "client min
 * protocol = NT1"). installParserFactory puts the wrapper in place of the installed factory once;
 * later calls, also from a restarted server, keep it.
 */
package de.prinonor.powerfolder.server.smb;

import java.util.logging.Logger;

import org.filesys.smb.Dialect;
import org.filesys.smb.DialectSelector;
import org.filesys.smb.server.ParserFactory;
import org.filesys.smb.server.SMBParser;
import org.filesys.smb.server.SMBSrvPacket;
import org.filesys.smb.server.UnsupportedSMBVersionException;

final class ParserFactoryWrapper implements ParserFactory {

    private static final Logger LOG = Logger.getLogger(ParserFactoryWrapper.class.getName());

    private final ParserFactory parserFactory;
    private final DialectSelector dialects = new DialectSelector();

    private ParserFactoryWrapper(ParserFactory parserFactory) {
        this.parserFactory = parserFactory;
        dialects.AddDialect(Dialect.NT);
    }

    /** Installs the wrapper around the current parser factory unless it is installed already. */
    static synchronized void installParserFactory() {
        ParserFactory current = SMBSrvPacket.getParserFactory();
        if (!(current instanceof ParserFactoryWrapper)) {
            SMBSrvPacket.setParserFactory(new ParserFactoryWrapper(current));
        }
    }

    @Override
    public SMBParser createParser(SMBSrvPacket.Version version, byte[] buf, int len)
        throws UnsupportedSMBVersionException
    {
        if (version != SMBSrvPacket.Version.V1) {
            LOG.info("Refused an SMB2/SMB3 packet: the SMB server speaks SMB1 only, the client"
                + " has to allow it (Samba: client min protocol = NT1)");
            throw new UnsupportedSMBVersionException("SMB " + version + " is not served");
        }
        return parserFactory.createParser(version, buf, len);
    }

    /** @return the NT LM 0.12 dialect, the only one served. */
    @Override
    public DialectSelector getSupportedDialects() {
        return dialects;
    }
}
