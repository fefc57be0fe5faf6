/*
 * Declares a JComponent subclass that adds no members of its own.
 */
package accounting;

import javax.swing.JComponent;

class Spacer extends JComponent {
}
