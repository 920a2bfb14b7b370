/*
 * Checks the gateway wire format byte by byte without a socket. Requests are marshalled, wrapped
 * in a Frame and read back from an in-memory stream or byte array. The tests pin down the frame
 * header, LZ4 compression both when it pays off and when a payload is too short for it, the
 * encoding of each parameter type, success and error responses, and the rejection of bad header
 * bytes and impossible lengths.
 */
package ch.inss.gatewayprotocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream

class ProtocolTest {

    private fun roundTrip(req: Request, compress: Boolean): Pair<ByteArray, Frame> {
        val wire = Frame.ofRequest(req.marshal(), 0x1234.toShort()).marshal(compress)
        return wire to Frame.readFrame(ByteArrayInputStream(wire), 0)
    }

    @Test
    fun frameHeaderAndParseBack() {
        val req = Request.of(Opcode.CHAT, Param.ofString("hi"))
        val (wire, frame) = roundTrip(req, compress = true)
        // Short payloads are never compressed, even when asked.
        assertEquals(0xAF.toByte(), wire[0]); assertEquals(0x02.toByte(), wire[1]); assertEquals(0, wire[2].toInt())
        // A CHAT request carrying "hi" marshals to 9 bytes: the opcode, the parameter count, the
        // type, a 4-byte length and the 2 string bytes. The header holds that length in bytes 3 to
        // 5, after the flags in byte 2, and then the message id in bytes 6 and 7.
        val len = req.marshal().size
        assertArrayEquals(byteArrayOf(0, 0, len.toByte(), 0x12, 0x34), wire.copyOfRange(3, 8))
        assertEquals(0x1234.toShort(), frame.msgId())
        assertFalse(frame.isResponse)
        assertEquals(Opcode.CHAT, Request.unmarshal(frame.payload()).opcode())
    }

    @Test
    fun lz4CompressedFrameParsesBack() {
        val text = "compress me ".repeat(200)
        val (wire, frame) = roundTrip(Request.of(Opcode.ASK_DOCS, Param.ofString(text)), compress = true)
        assertEquals(Frame.FLAG_COMPRESSED, wire[2])
        assertTrue(wire.size < text.length)
        // Reading a frame decompresses it, so the parsed frame no longer reports the flag and its
        // payload is the original 2400 characters.
        assertFalse(frame.isCompressed)
        assertEquals(text, Request.unmarshal(frame.payload()).params()[0].asString())
        assertEquals(text, Request.unmarshal(Frame.unmarshal(wire).payload()).params()[0].asString())
    }

    @Test
    fun frameCompressedFarBetterThan64To1ParsesBack() {
        val payload = ByteArray(1 shl 20)
        val wire = Frame.ofResponse(payload, 1).marshal(true)
        // 1 048 576 zero bytes must fit into fewer than 16 384 wire bytes, so reading them back
        // means expanding them by more than 64 times.
        assertTrue(wire.size < payload.size / 64)
        assertArrayEquals(payload, Frame.readFrame(ByteArrayInputStream(wire), 0).payload())
    }

    @Test
    fun lengthFieldPastTheIntRangeIsAProtocolError() {
        // Read as big-endian ints, these lengths are -1 and 2 147 483 647. No input this short
        // holds that many bytes, and both cases must end in ProtocolException.
        for (len in listOf(byteArrayOf(-1, -1, -1, -1), byteArrayOf(0x7F, -1, -1, -1))) {
            assertThrows(ProtocolException::class.java) { Response.unmarshal(byteArrayOf(0, 0) + len) }
            assertThrows(ProtocolException::class.java) { Param.unmarshal(byteArrayOf(0) + len, 0) }
        }
    }

    @Test
    fun eachParamTypeRoundTrips() {
        val req = Request.of(
            Opcode.UPLOAD_FILE, Param.ofString("ä"), Param.ofInt32(-7), Param.ofInt64(1L shl 40),
            Param.ofBinary(byteArrayOf(1, 2, 3)), Param.ofBool(true),
        )
        val bytes = req.marshal()
        // These bytes are the opcode, the parameter count 5, and then the first parameter: type 0
        // for STRING and length 2, since "ä" is two bytes in UTF-8.
        assertArrayEquals(byteArrayOf(0x05, 5, 0, 0, 0, 0, 2), bytes.copyOfRange(0, 7))
        val p = Request.unmarshal(bytes).params()
        assertEquals(listOf(ParamType.STRING, ParamType.INT32, ParamType.INT64, ParamType.BINARY, ParamType.BOOL), p.map { it.type() })
        assertEquals("ä", p[0].asString())
        assertEquals(-7, p[1].asInt32())
        assertEquals(1L shl 40, p[2].asInt64())
        assertArrayEquals(byteArrayOf(1, 2, 3), p[3].data())
        assertTrue(p[4].asBool())
        assertThrows(ProtocolException::class.java) { p[0].asInt32() }
    }

    @Test
    fun responseAndErrorResponse() {
        val ok = Response.unmarshal(Response.json("{\"a\":1}".toByteArray()).marshal())
        assertEquals(Status.SUCCESS, ok.status()); assertEquals(DataType.JSON, ok.dataType())
        assertEquals("{\"a\":1}", String(ok.data()))

        val wire = ErrorResponse.toResponse(ErrorCode.LOGIN_REQUIRED, "log in").marshal()
        // These bytes are the status, the data type and the length 10, followed by the error body.
        // The body is two bytes of error code, two bytes of message length 6, and the 6 bytes of
        // "log in".
        assertArrayEquals(byteArrayOf(0x01, 0x00, 0, 0, 0, 10, 0x00, 0x08, 0x00, 0x06), wire.copyOfRange(0, 10))
        val err = ErrorResponse.unmarshal(Response.unmarshal(wire))
        assertEquals(ErrorCode.LOGIN_REQUIRED, err.code()); assertEquals("log in", err.message())
        assertThrows(ProtocolException::class.java) { ErrorResponse.unmarshal(ok) }
        // Data one byte short of the 10 bytes its length field promises must also fail.
        assertThrows(ProtocolException::class.java) { Response.unmarshal(wire.copyOf(wire.size - 1)) }
    }

    @Test
    fun wrongMagicOrVersionRejected() {
        val wire = Frame.ofResponse(Response.text("x").marshal(), 1).marshal(false)
        for (i in 0..1) {
            // Changing either of the first two header bytes must be rejected both by the stream
            // reader and by the array parser.
            val bad = wire.copyOf().also { it[i] = 0x7F }
            assertThrows(ProtocolException::class.java) { Frame.readFrame(ByteArrayInputStream(bad), 0) }
            assertThrows(ProtocolException::class.java) { Frame.unmarshal(bad) }
        }
    }
}
