/*
 * Runs a CA on a loopback socket at a free port. Building it makes a 2048-bit RSA CA key and a
 * self-signed CA certificate valid from one day back to ten years ahead, and a daemon acceptor
 * thread gives each client socket its own daemon thread. Each connection reads frames (a 4-byte
 * length that counts the type byte, the type byte, then a DER body of up to 32767 bytes),
 * dispatches on the message type, and writes back the reply or a refusal in the same framing. A
 * hello sets a fresh nonce, which ISSUE or UPDATE must follow and which is cleared once their HMAC
 * or signature check passes. Registrations, issued serials, revoked serials and open sockets are
 * concurrent collections shared by all connections, and issuing for one registration runs under
 * that registration's lock. close() shuts the server socket, which ends the accept loop, and then
 * closes every open connection.
 */
package stubs.ca;

import static stubs.ca.CmpProtocol.*;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Stands in for a certificate authority's CMP server (the far end of KSCmp), speaking CmpProtocol
 * on 127.0.0.1. It holds registrations (reference number -> authorization code, subject, identity
 * number, KM pair or not), issues certificates for the requested key signed by its own CA key,
 * renews and revokes the certificates it issued, and keeps the revoked serials.
 * Standalone: {@code CaServer [refNum authCode CN O C IDN [km]]} prints its port and runs until
 * stopped.
 */
public final class CaServer implements Closeable {
    /** The policy every issued certificate carries. */
    public static final String POLICY = "1.2.410.200005.1.1.1";
    private static final long DAY = 86_400_000L;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys = newRsa();
    private final X500Name caName = new X500Name("CN=CMP Test CA,O=Test CA,C=KR");
    private final byte[] caCert;
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private final Map<BigInteger, Registration> issued = new ConcurrentHashMap<>();
    private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;
    private final Thread acceptor;

    private static final class Registration {
        final String authCode, cn, idn;
        final X500Name subject;
        final boolean km;
        final List<BigInteger> serials = new ArrayList<>();

        Registration(String authCode, String cn, String o, String c, String idn, boolean km) {
            this.authCode = authCode;
            this.cn = cn;
            this.idn = idn;
            this.km = km;
            subject = new X500NameBuilder().addRDN(BCStyle.CN, cn).addRDN(BCStyle.O, o).addRDN(BCStyle.C, c).build();
        }
    }

    private CaServer() throws Exception {
        long now = System.currentTimeMillis();
        caCert = new X509v3CertificateBuilder(caName, BigInteger.ONE, new Date(now - DAY), new Date(now + 3650 * DAY), caName,
                SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded())).build(signer()).getEncoded();
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::accept, "ca-accept");
        acceptor.setDaemon(true);
    }

    /** Starts a CA on 127.0.0.1 at a free port. */
    public static CaServer start() throws Exception {
        CaServer ca = new CaServer();
        ca.acceptor.start();
        return ca;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The CA certificate (DER). */
    public byte[] caCert() {
        return caCert.clone();
    }

    /** A live, read-only view of the revoked serial numbers. */
    public Set<BigInteger> revoked() {
        return Collections.unmodifiableSet(revoked);
    }

    public void register(String refNum, String authCode, String cn, String o, String c, String idn, boolean kmPair) {
        registrations.put(refNum, new Registration(authCode, cn, o, c, idn, kmPair));
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : open)
            s.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(() -> new Connection().serve(s), "ca-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    /** One client connection: its nonce and the registration or certificate it speaks for. */
    private final class Connection {
        private byte[] nonce;
        private Registration reg;
        private X509CertificateHolder current;

        void serve(Socket s) {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    int len;
                    try {
                        len = in.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    if (len < 1 || len > 32768)
                        break;
                    in.readByte(); // frame type, not examined
                    byte[] body = new byte[len - 1];
                    in.readFully(body);
                    byte[] reply;
                    try {
                        reply = handle(ASN1Sequence.getInstance(body));
                    } catch (Refusal r) {
                        reply = refusal(r.code, r.getMessage());
                    } catch (Exception e) {
                        reply = refusal(ERR_PROTOCOL, "잘못된 요청입니다.");
                    }
                    if (reply == null)
                        continue;
                    out.writeInt(reply.length + 1);
                    out.writeByte(0);
                    out.write(reply);
                    out.flush();
                }
            } catch (Exception gone) {
                // the client went away
            } finally {
                open.remove(s);
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }

        private byte[] handle(ASN1Sequence m) throws Exception {
            switch (type(m)) {
            case HELLO:
                reg = registrations.get(DERUTF8String.getInstance(m.getObjectAt(1)).getString());
                if (reg == null)
                    throw new Refusal(ERR_UNKNOWN_REF, "등록되지 않은 참조번호입니다.");
                return hello();
            case ISSUE: {
                ASN1Sequence body = ASN1Sequence.getInstance(m.getObjectAt(1));
                if (reg == null || nonce == null)
                    throw new Refusal(ERR_PROTOCOL, "잘못된 요청입니다.");
                if (!MessageDigest.isEqual(hmac(reg.authCode, body, nonce), octets(m, 2)))
                    throw new Refusal(ERR_AUTH_CODE, "인가코드가 올바르지 않습니다.");
                nonce = null;
                synchronized (reg) {
                    boolean recovery = ASN1Integer.getInstance(body.getObjectAt(1)).intValueExact() == RECOVERY;
                    if (!recovery && !reg.serials.isEmpty())
                        throw new Refusal(ERR_ISSUED, "이미 발급된 참조번호입니다.");
                    if (recovery)
                        revoked.addAll(reg.serials);
                    return issue(body.getObjectAt(2), octets(body, 3));
                }
            }
            case UPDATE_HELLO:
                current = own(octets(m, 1));
                reg = issued.get(current.getSerialNumber());
                return hello();
            case UPDATE: {
                ASN1Sequence body = ASN1Sequence.getInstance(m.getObjectAt(1));
                if (current == null || nonce == null)
                    throw new Refusal(ERR_PROTOCOL, "잘못된 요청입니다.");
                if (!verify(publicKey(current.getSubjectPublicKeyInfo().getEncoded()), octets(m, 2), body, nonce))
                    throw new Refusal(ERR_SIGNATURE, "요청의 서명이 올바르지 않습니다.");
                nonce = null;
                synchronized (reg) {
                    return issue(body.getObjectAt(0), octets(body, 1));
                }
            }
            case REVOKE: {
                ASN1Sequence body = ASN1Sequence.getInstance(m.getObjectAt(1));
                X509CertificateHolder cert = own(octets(body, 0));
                byte[] km = octets(body, 1);
                BigInteger kmSerial = km.length > 0 ? own(km).getSerialNumber() : null;
                if (!verify(publicKey(cert.getSubjectPublicKeyInfo().getEncoded()), octets(m, 2), body, new byte[0]))
                    throw new Refusal(ERR_SIGNATURE, "요청의 서명이 올바르지 않습니다.");
                revoked.add(cert.getSerialNumber());
                if (kmSerial != null)
                    revoked.add(kmSerial);
                return message(OK);
            }
            case CONFIRM:
                return null; // nothing is answered; the certificates stand either way
            default:
                throw new Refusal(ERR_PROTOCOL, "잘못된 요청입니다.");
            }
        }

        private byte[] hello() throws Exception {
            nonce = nonce();
            return message(OK, octet(caCert), octet(nonce));
        }

        /** A certificate this CA issued and has not revoked. */
        private X509CertificateHolder own(byte[] der) throws Exception {
            X509CertificateHolder c = new X509CertificateHolder(der);
            if (!issued.containsKey(c.getSerialNumber())
                    || !c.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caKeys.getPublic())))
                throw new Refusal(ERR_FOREIGN, "이 인증기관이 발급한 인증서가 아닙니다.");
            if (revoked.contains(c.getSerialNumber()))
                throw new Refusal(ERR_REVOKED, "폐기된 인증서입니다.");
            return c;
        }

        /** The certificate for the requested key, and a KM pair when the registration has one. */
        private byte[] issue(ASN1Encodable spki, byte[] encryptedRandom) throws Exception {
            byte[] vidRandom = rsa(Cipher.DECRYPT_MODE, caKeys.getPrivate(), encryptedRandom);
            if (vidRandom.length != 20)
                throw new Refusal(ERR_PROTOCOL, "잘못된 요청입니다.");
            SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(spki);
            byte[] cert = certificate(key, vidRandom);
            if (!reg.km)
                return message(OK, octet(cert));
            KeyPair km = newRsa();
            byte[] kmCert = certificate(SubjectPublicKeyInfo.getInstance(km.getPublic().getEncoded()), vidRandom);
            return message(OK, octet(cert), octet(kmCert), octet(seal(pkcs1(km.getPrivate()), publicKey(key.getEncoded()))));
        }

        /**
         * sha256WithRSA, UTCTime validity, the policy, and a subjectAltName ending with the VID:
         * SHA-256(SHA-256(SEQUENCE { PrintableString idn, BIT STRING random })).
         */
        private byte[] certificate(SubjectPublicKeyInfo key, byte[] vidRandom) throws Exception {
            BigInteger serial = BigInteger.valueOf(random.nextLong() & Long.MAX_VALUE);
            long now = System.currentTimeMillis();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] vid = sha256.digest(sha256.digest(seq(new DERPrintableString(reg.idn), new DERBitString(vidRandom)).getEncoded()));
            ASN1Encodable identity = seq(new DERUTF8String(reg.cn),
                    seq(seq(seq(seq(NISTObjectIdentifiers.id_sha256), octet(vid)))));
            GeneralName vidName = new GeneralName(GeneralName.otherName,
                    seq(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identity)));
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(caName, serial, new Date(now - DAY), new Date(now + 365 * DAY),
                    reg.subject, key);
            b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(vidName));
            byte[] der = b.build(signer()).getEncoded();
            issued.put(serial, reg);
            reg.serials.add(serial);
            return der;
        }
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    private static KeyPair newRsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        CaServer ca = start();
        if (args.length >= 6)
            ca.register(args[0], args[1], args[2], args[3], args[4], args[5], args.length > 6 && args[6].equals("km"));
        System.out.println("CA listening on 127.0.0.1:" + ca.port());
        ca.acceptor.join();
    }
}
