/*
 * Lets an object present its content as a javolution Text value.
 */
package app.holder;

import javolution.text.Text;

public interface TextSource {
    
    public Text asText();
    
}
