/*
 * Unit tests for how ProbeRunner turns exceptions and SOCKS reply codes into ProbeError values for
 * proxy checks, and exceptions into ProbeOutcome values for direct probes.
 */
package name.dortalio.netmode.ui

import java.io.EOFException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import model.ProbeOutcome
import org.junit.Assert.assertEquals
import org.junit.Test
import probe.ProbeError

class ProbeRunnerTest {
    @Test
    fun proxyFailuresBecomeProbeErrors() {
        assertEquals(ProbeError.DNS, ProbeRunner.proxyError(UnknownHostException("proxy")))
        assertEquals(ProbeError.CONNECT, ProbeRunner.proxyError(ConnectException()))
        assertEquals(ProbeError.TIMEOUT, ProbeRunner.proxyError(SocketTimeoutException()))
        assertEquals(ProbeError.TLS, ProbeRunner.proxyError(SSLException("reset")))
        // An exception of no mapped kind gives UNKNOWN.
        assertEquals(ProbeError.UNKNOWN, ProbeRunner.proxyError(EOFException()))
        // In SOCKS5, reply 5 means connection refused, 4 host unreachable and 1 general failure.
        assertEquals(ProbeError.CONNECT, ProbeRunner.socksError(5))
        assertEquals(ProbeError.DNS, ProbeRunner.socksError(4))
        assertEquals(ProbeError.PROXY, ProbeRunner.socksError(1))
    }

    @Test
    fun directFailuresBecomeOutcomes() {
        // A handshake failure caused by a certificate error counts as untrusted; the same
        // exception without that cause counts as a reset.
        val untrusted = SSLHandshakeException("untrusted").apply { initCause(CertificateException("self-signed")) }
        assertEquals(ProbeOutcome.TLS_UNTRUSTED, ProbeRunner.outcomeOf(untrusted))
        assertEquals(ProbeOutcome.TLS_RESET, ProbeRunner.outcomeOf(SSLHandshakeException("closed")))
        assertEquals(ProbeOutcome.TLS_RESET, ProbeRunner.outcomeOf(SSLException("reset")))
        assertEquals(ProbeOutcome.TIMEOUT, ProbeRunner.outcomeOf(SocketTimeoutException()))
        assertEquals(ProbeOutcome.UNEXPECTED_RESPONSE, ProbeRunner.outcomeOf(ProtocolException()))
        // For direct probes an EOFException maps to ERROR.
        assertEquals(ProbeOutcome.ERROR, ProbeRunner.outcomeOf(EOFException()))
    }
}
