/*
 * Holds the outcome of one upload (success flag, message and server result), with accessors
 * generated by Lombok.
 */
package unnamed;

import lombok.Data;

@Data
public class OtherwiseUploadResponse {

  private String message;
  private boolean success;
  private OtherwiseUploadResult result;

}
