/*
 * Runs a complete Kerberos v5 exchange inside one process, with the mechanism factory creating
 * both ends. With the argument "login", main first fills a JAAS Subject through a login. It then
 * creates an initiator context for host@localhost and an acceptor context with the default
 * credential, and passes tokens back and forth until both report established. Finally the
 * initiator wraps a message that the acceptor unwraps, the acceptor makes a MIC that the initiator
 * verifies, and both contexts are disposed.
 */
import com.ibm.security.auth.callback.Krb5CallbackHandler;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;

/**
 * Plays the GSS framework around the mechanism: an initiator with the
 * cache's TGT (or, with the argument "login", a JAAS login that prompts for
 * name and password) and an acceptor with the keytab hand their tokens to
 * each other, then protect a message. See the README for the command.
 */
public class Krb5Example {

    public static void main(String[] args) throws Exception {
        boolean login = args.length > 0 && args[0].equals("login");
        // The message is the first argument, or the second when the first is "login"; e.g.
        // {"login", "hi"} gives "hi", and {} gives the default text.
        String message = args.length > (login ? 1 : 0) ? args[login ? 1 : 0] : "Hello, Kerberos";

        Subject subject = null;
        if (login) {
            LoginContext lc = new LoginContext("Krb5Example", new Krb5CallbackHandler());
            lc.login();
            subject = lc.getSubject();
        }

        Krb5MechFactory factory = new Krb5MechFactory();
        GSSNameSpi service = factory.getNameElement("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
        GSSContextSpi initiator = factory.getMechanismContext(service, null, GSSContext.DEFAULT_LIFETIME);
        // A null credential makes the acceptor use its default acceptor credential.
        GSSContextSpi acceptor = factory.getMechanismContext(null);
        initiator.requestMutualAuth(true);
        initiator.requestConf(true);

        // the initiator takes its TGT from the Subject after a login, else from the cache
        System.setProperty("javax.security.auth.useSubjectCredsOnly", Boolean.toString(login));
        PrivilegedExceptionAction<byte[]> first = () -> initiator.initSecContext(null, 0);
        // Only this first call runs inside doAs, because the property is set back to false right
        // after it and the later calls run without the Subject.
        byte[] token = login ? Subject.doAs(subject, first) : first.run();
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        // Each pass hands the last token to the side that is not yet established; a null token
        // means there is nothing left for the other side.
        while (!initiator.isEstablished() || !acceptor.isEstablished()) {
            if (token != null && !acceptor.isEstablished()) {
                token = acceptor.acceptSecContext(new ByteArrayInputStream(token), token.length);
            }
            if (token != null && !initiator.isEstablished()) {
                token = initiator.initSecContext(new ByteArrayInputStream(token), token.length);
            }
        }
        System.out.println("initiator: " + initiator.getSrcName() + " -> " + initiator.getTargName());
        System.out.println("acceptor:  " + acceptor.getSrcName() + " -> " + acceptor.getTargName());
        // The acceptor's mutual and confidentiality states come from the flags the initiator put
        // in its AP-REQ checksum.
        System.out.println("established: " + initiator.isEstablished() + " " + acceptor.isEstablished()
                + ", mutual " + acceptor.getMutualAuthState() + ", confidentiality " + acceptor.getConfState());

        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // QOP 0 with privacy requested, so the wrap token is sealed as well as signed.
        MessageProp prop = new MessageProp(0, true);
        byte[] wrapped = initiator.wrap(bytes, 0, bytes.length, prop);
        // unwrap fills this MessageProp; its privacy flag then reports whether the received token
        // was sealed.
        MessageProp received = new MessageProp(0, false);
        byte[] unwrapped = acceptor.unwrap(wrapped, 0, wrapped.length, received);
        System.out.println("wrapped " + bytes.length + " bytes into " + wrapped.length + " (sealed " + received.getPrivacy()
                + "), unwrapped: " + new String(unwrapped, StandardCharsets.UTF_8));

        // The MIC travels the other way, from acceptor to initiator, so each side checks tokens
        // made by its peer; the next print is reached only if verifyMIC does not throw.
        byte[] mic = acceptor.getMIC(bytes, 0, bytes.length, new MessageProp(0, false));
        initiator.verifyMIC(mic, 0, mic.length, bytes, 0, bytes.length, new MessageProp(0, false));
        System.out.println("MIC of " + mic.length + " bytes verified");
        initiator.dispose();
        acceptor.dispose();
    }
}
