/*
 * Consumes queue messages under manual acknowledgement and forwards each body as JSON to an
 * external API, authorised by a bearer token read from a file. The reply's JSON "status" field
 * decides the outcome: "SUCCESS" acks the delivery. Any other status, a missing status or any
 * exception asks a local HTTP endpoint to reschedule the recipient offline. If that reply contains
 * "Success" the delivery is acked, otherwise it is nacked with requeue. Props supplies the API
 * address and the token file path.
 */
package com.sms;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.utils.Props;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class RabbitMQListener implements ChannelAwareMessageListener {

    /**
     * Props is consulted on every message, so the API address and token file path are read again
     * for each delivery.
     */
    Props props = new Props();
    
    @Autowired
    public RabbitMQListener() {
    }
    
    @Override
    public void onMessage(Message message, Channel channel) throws IOException {        
        // The header feeds only the logs and the reschedule key; a missing header gives null,
        // which concatenation turns into the text "null".
        String recipient_id = message.getMessageProperties().getHeader("recipient_id");
        out("rec: "+recipient_id);
        
        // The body is JSON, so it is decoded as UTF-8 whatever the platform default charset.
        String the_message = new String(message.getBody(), StandardCharsets.UTF_8);        
                
        URI uri = null;
        try{
            uri = new URI(props.getMnoApi());
            // The token is reread for each message; if the file cannot be read the token is empty
            // and the header becomes just "Bearer ".
            String access_token = this.getAccessToken(props.getTokenFile());
            RestTemplate rt = new RestTemplate();  
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.add("X-Requested-With", "XMLHttpRequest");
            headers.add("X-Authorization", "Bearer "+access_token);

            HttpEntity<String> request = new HttpEntity<String>(the_message, headers);
           
            // Under the default RestTemplate error handler, a 4xx or 5xx reply throws, which sends
            // control to the catch block below.
            String send_result = rt.postForObject(uri, request, String.class);
            out("["+recipient_id+"] res >> "+send_result);
            
            TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};
            ObjectMapper mapper = new ObjectMapper();
            Map<String,Object> map_result = mapper.readValue(send_result, typeRef);
            
            // Stays "Unknown" when the reply has no status, and since "Unknown" does not contain
            // "Success" that case is rescheduled.
            String final_status = "Unknown";
            Object status = map_result.get("status");
           
            if(status != null){                
                Object message_ = map_result.get("message");
                Object keyword_ = map_result.get("keyword");
                Object statusCode_ = map_result.get("statusCode");
                Object errorCode_ = map_result.get("errorCode");
                
                out("["+recipient_id+"] data >> s: "+status+" | m: "+message_+" | k: "+keyword_+" | st.c: "+statusCode_+" | ec: "+errorCode_);
                
                // The match is exact and case-sensitive; a status of "Success" becomes
                // "Failed;Success", which still contains "Success" and is acked below.
                if(status.equals("SUCCESS")){
                    final_status = "Success";
                }else{
                    
                    final_status = "Failed;"+status;
                }
            }else{
                err("unknown status returned. not likely!!");
            }
            
            
            
            if(final_status.contains("Success")){
                // With multiple set to false, only this delivery is acknowledged.
                channel.basicAck(message.getMessageProperties().getDeliveryTag(), false); 
            }else{
                
                // reschedule offline;
                String rescheduled = this.rescheduleOffline(recipient_id);
                if(rescheduled.contains("Success")){
                    out("["+recipient_id+"] re-queueing message offline: "+the_message);
                    // rescheduled offline, so remove it from the queue
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                }else{
                    out("["+recipient_id+"] re-queueing message in mq: "+the_message);
                    // Requeue puts the message back on the queue; multiple set to true also
                    // rejects every earlier unacknowledged delivery on this channel.
                    channel.basicNack(message.getMessageProperties().getDeliveryTag(), true, true);
                }                
                
            }
            
        }catch(Exception e){
            // A bad URI, an HTTP error or an unparsable reply all end here and take the same
            // reschedule-or-requeue path as a failed status.
            err("Exception: "+e.getMessage());
            
            // reschedule offline
            String rescheduled = this.rescheduleOffline(recipient_id);
            if(rescheduled.contains("Success")){
                out("["+recipient_id+"] re-queueing message offline: "+the_message);
                channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
            }else{
                out("["+recipient_id+"] re-queueing message in mq: "+the_message);
                channel.basicNack(message.getMessageProperties().getDeliveryTag(), true, true);
            }
            
        }
        
    }
    
    
    
    
    /**
     * Joins all lines with no separator and trims the ends, so lines "abc" and "def " give
     * "abcdef". The file is decoded with the platform default charset, and an open failure returns
     * "".
     */
    public String getAccessToken(String token_file){
        String token = "";
        try{
            
                FileInputStream fin = new FileInputStream(token_file);
                // Get the object of DataInputStream
                DataInputStream in = new DataInputStream(fin);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String data = null;
                while ((data = br.readLine()) != null) {
		  token += data;
                }
                br.close();
                in.close();
                fin.close();
                
        }catch(IOException ex){
            err("token failed >> "+ex.getMessage());
        }
        
        return token.trim();
    }
    
    
    /**
     * Sends a GET to a local endpoint with recipient_id appended unencoded, and returns the reply
     * body or "" when the call fails.
     */
    private String rescheduleOffline(String recipient_id) {
        
        RestTemplate rt = new RestTemplate();
            
        String re_res = null;
        try{
            re_res = rt.getForObject("http://localhost/vas_services/mq/reschedule_mq.php?recipient_id="+recipient_id,String.class);
        }catch(RestClientException ex){
            err("reschedule failed >> "+ex.getMessage());
        }
        out("reschedule >> "+re_res);
        // No answer, or an empty one, is not "Success": the caller nacks the message with requeue.
        return re_res == null ? "" : re_res;
    }
    
    
    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe and
     * several consumer threads log at once.
     */
    private void out(String message){        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        System.out.println (sdf.format(new Date())+" | "+Thread.currentThread().getName()+" | "+message);
    }
    
    private void err(String message){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        System.err.println (sdf.format(new Date())+" | "+Thread.currentThread().getName()+" | "+message);
    }
}
