/*
 * Holds an agent's authorization reply together with the client's own outcome for it. Jackson
 * builds it through the three-field constructor and ignores unknown JSON properties, so status and
 * exception stay null there. The builder sets them, for example when every agent fails and an
 * ERROR status carries the collected exceptions.
 */
package org.talend.cbp.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.talend.cbp.model.CBPException;

@JsonIgnoreProperties(ignoreUnknown = true)
@Builder(toBuilder = true)
@AllArgsConstructor
public class AuthResponse {
   
   @Getter
   private final String authorizationToken;
   @Getter
   private final String metricsCertificate;
   @Getter
   private final Long gracePeriod;
   
   /**
    * Left out of JSON, so it is null in any response parsed from an agent.
    */
   @Getter
   @JsonIgnore
   private final AuthStatus status;
   
   @Getter
   @JsonIgnore
   private final CBPException exception;


   @JsonCreator
   public AuthResponse(@JsonProperty("authorizationToken") String authorizationToken, @JsonProperty("metricsCertificate") String metricsCertificate, @JsonProperty("gracePeriod") Long gracePeriod) {
      this.authorizationToken = authorizationToken;
      this.metricsCertificate = metricsCertificate;
      this.gracePeriod = gracePeriod;
      this.status = null;
      this.exception = null;
    }

}
