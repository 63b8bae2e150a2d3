package jftp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules that read server replies. */
class ReplyTest {

    @Test
    void passivePortComesFromTheLastTwoFields() {
        assertEquals(19 * 256 + 137, Jrftp.GetPassivePort("227 Entering passive mode (127,0,0,1,19,137).\r\n"));
        assertEquals(-1, Jrftp.GetPassivePort("227 Entering passive mode (127,0,0,1)\r\n"));
    }
}
