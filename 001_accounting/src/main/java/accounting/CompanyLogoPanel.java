package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/** Campos de la empresa elegida en la ventana de empresas, con el icono de los datos de empresa. */
class CompanyLogoPanel extends FormPanel2 {

	CompanyLogoPanel(CompaniesForm owner) {
		setBorder(new SectionBorder());
		addRow("Empresa:", owner.code, owner.name, Icons.companyData);
		owner.setFocusComponents(new JComponent[] {owner.name});
		owner.grid.getPanel().add(this, BorderLayout.SOUTH);
	}
}
