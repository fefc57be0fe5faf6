/*
 * Shows a read-only information dialog with no buttons. Under a bold centred title it lists the
 * developer entity's tax identifier, its legal name, the software name and the version. These
 * values are constants fixed in the constructor and are laid out as prompt and value rows in a
 * form panel.
 */
package accounting;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends BaseAction
{

	public AboutDialog( ConnectionManager cman)
	{
		super( cman, "Acerca de TicketBAI");

		// The dialog is bound to this action and set to info-only before any content is added to
		// its pane.
		ActionDialog frame= new ActionDialog( this);
		frame.setInfoOnly( true);
		frame.setButtonsVisible( false);
		frame.setFrameIcon( Icons.INFO);

		final String entityNif= "B00000000";
		final String entityName= "Ejemplo Software, S.L.";
		final String product= "Cont4";
		final String version= "8.4.8";

		JLabel title= new JLabel( "Software de facturación para TicketBAI");
		// The bold font is derived once from the title's default font and reused for every value
		// label.
		Font boldFont= title.getFont().deriveFont( Font.BOLD);
		title.setFont( boldFont);
		JLabel entityNifLabel= new JLabel( entityNif);
		entityNifLabel.setFont( boldFont);
		JLabel entityNameLabel= new JLabel( entityName);
		entityNameLabel.setFont( boldFont);
		JLabel productLabel= new JLabel( product);
		productLabel.setFont( boldFont);
		JLabel versionLabel= new JLabel( version);
		versionLabel.setFont( boldFont);

		FormPanel2 fp= new FormPanel2();
		fp.setBorder( new EmptyBorder( 8, 8, 8, 8));
		// The title spans both columns, prompt and value, so that it can be centred across the
		// whole form.
		fp.addSpanned( title, 2, FormPanel2.CENTERED);

		fp.addGap( 8);
		fp.addLine( "NIF de la endidad desarrolladora:  ", entityNifLabel);
		fp.addGap( 4);
		fp.addLine( "Razón social de la entidad desarrolladora:  ", entityNameLabel);
		fp.addGap( 4);
		fp.addLine( "Nombre del software:  ", productLabel);
		fp.addGap( 4);
		fp.addLine( "Versión del software:  ", versionLabel);

		frame.getContentPane().add( fp);

	}	// AboutDialog

}	// class AboutDialog
