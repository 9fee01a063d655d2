/*
 * Tests RabbitMQListener.onMessage against two FakeServers started once for the class. One sits at
 * the sms.mno-api URL, and its reply plays the SMS API's answer. The other sits at the fixed
 * reschedule URL and records the recipient query. Each test sets both replies through deliver. It
 * then checks which recipient was rescheduled and, on a mocked Channel, whether delivery tag 42
 * was acked or nacked.
 */
package com.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.rabbitmq.client.Channel;
import com.utils.Props;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

/** Binds port 80 for the reschedule service, whose URL the listener fixes. */
class RabbitMQListenerTest {

    static FakeServer api;
    static FakeServer reschedule;
    Channel channel = mock(Channel.class);

    @BeforeAll
    static void start() throws Exception {
        api = new FakeServer(new Props().getMnoApi(), "");
        reschedule = new FakeServer("http://localhost/vas_services/mq/reschedule_mq.php", "");
    }

    @AfterAll
    static void stop() {
        api.server.stop(0);
        reschedule.server.stop(0);
    }

    /** Delivers one message with recipient_id 7 and delivery tag 42; returns the recipient rescheduled. */
    String deliver(String apiReply, String rescheduleReply) throws Exception {
        api.reply = apiReply;
        reschedule.reply = rescheduleReply;
        // Cleared so that a request left over from an earlier test cannot be read as this
        // delivery's.
        reschedule.requests.clear();
        MessageProperties properties = new MessageProperties();
        properties.setHeader("recipient_id", "7");
        properties.setDeliveryTag(42);
        new RabbitMQListener().onMessage(new Message("{\"text\":\"hi\"}".getBytes(StandardCharsets.UTF_8), properties), channel);
        // poll returns null at once when nothing was recorded, so only a request that reached the
        // server before onMessage returned is seen.
        FakeServer.Request request = reschedule.requests.poll();
        return request == null ? null : request.uri().getQuery();
    }

    @Test
    void failedSendIsRescheduledAndAcked() throws Exception {
        assertEquals("recipient_id=7", deliver("{\"status\":\"FAILED\"}", "Success"));
        verify(channel).basicAck(42, false);
        verifyNoMoreInteractions(channel);
    }

    @ParameterizedTest
    @ValueSource(strings = {"Failed", ""})
    void refusedRescheduleIsRequeued(String rescheduleReply) throws Exception {
        assertEquals("recipient_id=7", deliver("{\"status\":\"FAILED\"}", rescheduleReply));
        // The second argument true nacks every unacked delivery up to tag 42, and the third puts
        // them back on the queue.
        verify(channel).basicNack(42, true, true);
        verifyNoMoreInteractions(channel);
    }

    /**
     * A body that is not JSON and a JSON object without status are both expected to lead to a
     * reschedule and an ack, as a FAILED status does.
     */
    @ParameterizedTest
    @ValueSource(strings = {"not json", "{\"message\":\"no status\"}"})
    void replyWithoutReadableStatusIsRescheduled(String apiReply) throws Exception {
        assertEquals("recipient_id=7", deliver(apiReply, "Success"));
        verify(channel).basicAck(42, false);
    }

    @Test
    void tokenFileLinesAreJoinedAndTrimmed() {
        RabbitMQListener listener = new RabbitMQListener();
        // The file named by sms.token-file is expected to give test-token, and a file that does
        // not exist gives the empty string instead of an exception.
        assertEquals("test-token", listener.getAccessToken(new Props().getTokenFile()));
        assertEquals("", listener.getAccessToken("target/no-such-token.txt"));
    }
}
