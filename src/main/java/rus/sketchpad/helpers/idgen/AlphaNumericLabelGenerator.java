/*
 * Counts through letters a to z and then repeats them with a cycle number that grows by one per
 * pass, with the state held in letterIndex and cycle until reset.
 */
package rus.sketchpad.helpers.idgen;

/**
 * Генератор идентификатор, представляющих собой буквы и цифры по порядку.
 * <ul><b>Примеры результирующих идентификаторов:</b>
 * <li>_a</li>
 * <li>_b</li>
 * ..
 * <li>_z</li>
 * <li>_a1</li>
 * <li>_b1</li>
 * и т.д.
 *
 *
 */

public class AlphaNumericLabelGenerator implements ILabelGenerator {
    
    /**
     * -1 means no label issued yet, so the first inc yields index 0, letter a.
     */
    private int letterIndex = -1;
    private int cycle = 0;
    private boolean uppercase;
    
    public AlphaNumericLabelGenerator(boolean uppercase)
    {
      this.uppercase = uppercase;
      reset();
    }
    
    public String nextLabel() {
        
        inc();
        
        return format();
    }
    
    private void inc()
    {
        letterIndex++;
        
        if (letterIndex >= 26) {
            letterIndex = 0;
            cycle++;
        }
    }
    
    private String format()
    {
        StringBuffer b = new StringBuffer(5);
        
        b.append(PREFIX);
        
        // forDigit(index+10, 36) maps 0..25 to the base-36 digits a..z; for example, index 2 gives
        // 'c'.
        final char ch = Character.forDigit(letterIndex+10, 36);
        if (uppercase) {
          b.append(Character.toUpperCase(ch));
        } else {
          b.append(ch);
        }
        // Cycle 0 adds no number, so the first 26 labels are bare letters and a1 follows z.
        if (cycle > 0) {
            b.append(cycle);
        }
        
        return b.toString();
    }
    
    
    public void reset() {
        this.letterIndex = -1;
        this.cycle = 0;
    }
    
}
