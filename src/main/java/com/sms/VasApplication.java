/*
 * Starts Spring Boot and declares a durable queue and a listener container that hands its messages
 * to RabbitMQListener with manual acknowledgement. Props supplies the queue name, prefetch,
 * concurrency and consumer count.
 */
package com.sms;

import com.utils.Props;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.listener.MessageListenerContainer;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class VasApplication {
    
    Props props = new Props();

    
    @Bean
    Queue queue() {
        // The true flag makes the queue durable, so the broker keeps its declaration across
        // restarts.
        return new Queue(props.getQueue(), true);
    }
    
    @Bean
    MessageListenerContainer container(ConnectionFactory conn) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
        container.setConnectionFactory(conn);
        container.setQueueNames(props.getQueue());
        container.setMessageListener(new RabbitMQListener());
        container.setPrefetchCount(props.getPrefetch());
        container.setConcurrency(props.getConcurrency());
        container.setConcurrentConsumers(props.getConsumers());
        // In MANUAL mode the container never acknowledges by itself; a delivery that onMessage
        // neither acks nor nacks stays unacknowledged and counts against the prefetch.
        container.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        return container;
    }
        
    public static void main(String[] args) {
        System.out.println("start to run...");
        SpringApplication.run(VasApplication.class, args);
    }
}
