/*
 * A mutable bean holding the port, host and index of a metric server, with value equality and
 * hashing over all three fields.
 */
package unnamed;

import java.util.Objects;

/**
 * Class to represent the Master Level configuration for available metric log server.
 */
public class MetricServerConfiguration {

   private static final String CLASS_NAME = "MetricServerConfiguration";

   private int port;
   private String server;
   private String index;

   /**
    * Until the setters are called, the port is 0 and the server and index are null.
    */
   public MetricServerConfiguration() {}

   public String getServer() {
      return server;
   }

   public void setServer(String server) {
      this.server = server;
   }

   public String getIndex() {
      return index;
   }

   public void setIndex(String index) {
      this.index = index;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   @Override
   public int hashCode() {
      // Seed 7 and multiplier 41 are used, and a null string hashes to 0. Example: port 9200 with
      // both strings null gives 41*7+9200=9487, then 41*9487=388967, then 41*388967=15947647.
      int hash = 7;
      hash = 41 * hash + this.port;
      hash = 41 * hash + Objects.hashCode(this.server);
      hash = 41 * hash + Objects.hashCode(this.index);
      return hash;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // Comparing exact classes, rather than using instanceof, means a subclass instance never
      // equals a base instance, which keeps equals symmetric.
      if (getClass() != obj.getClass()) {
         return false;
      }
      final MetricServerConfiguration other = (MetricServerConfiguration) obj;
      if (this.port != other.port) {
         return false;
      }
      if (!Objects.equals(this.server, other.server)) {
         return false;
      }
      if (!Objects.equals(this.index, other.index)) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return "MetricServerConfiguration{" + "port=" + port + ", server=" + server + ", index=" + index + '}';
   }

}
