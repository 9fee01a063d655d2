/*
 * Runs the whole Spring Boot application against a real broker. A message with a recipient_id
 * header is sent to the sms.queue queue. The test then waits up to 20 seconds for the listener to
 * post it to a FakeServer at sms.mno-api. It checks the posted body and the three headers, and
 * finally that no message is left on the queue.
 */
package com.sms;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.utils.Props;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.MessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Needs a RabbitMQ broker on localhost:5672. */
@SpringBootTest
class VasApplicationTest {

    @Autowired RabbitTemplate rabbit;
    @Autowired AmqpAdmin admin;
    @Autowired MessageListenerContainer container;
    @Autowired CachingConnectionFactory connections;

    @Test
    void queuedMessageIsPostedToTheApiAndAcked() throws Exception {
        Props props = new Props();
        FakeServer api = new FakeServer(props.getMnoApi(), "{\"status\":\"SUCCESS\"}");
        try {
            // The é and ✓ check that the bytes sent to the queue reach the API unchanged as UTF-8.
            String body = "{\"to\":\"255700000007\",\"text\":\"café ✓\"}";
            MessageProperties properties = new MessageProperties();
            properties.setHeader("recipient_id", "7");
            rabbit.send(props.getQueue(), new Message(body.getBytes(StandardCharsets.UTF_8), properties));

            FakeServer.Request request = api.requests.poll(20, SECONDS);
            assertEquals(body, request.body());
            assertEquals("application/json", request.headers().getFirst("Content-Type"));
            assertEquals("XMLHttpRequest", request.headers().getFirst("X-Requested-With"));
            assertEquals("Bearer test-token", request.headers().getFirst("X-Authorization"));

            // Stopping waits for the delivery in hand; closing the connection returns an unacked one
            // to the queue.
            container.stop();
            connections.resetConnection();
            // A count of 0 after the reset shows the delivery was acked, since an unacked one
            // would have gone back to the queue.
            assertEquals(0, admin.getQueueInfo(props.getQueue()).getMessageCount());
        } finally {
            // Frees the sms.mno-api port, which RabbitMQListenerTest also binds.
            api.server.stop(0);
        }
    }
}
