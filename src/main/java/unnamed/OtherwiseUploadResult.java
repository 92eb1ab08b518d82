/*
 * Server reply to an upload, keeping only its success flag; unknown JSON fields are ignored.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtherwiseUploadResult {

  private boolean success;
}
