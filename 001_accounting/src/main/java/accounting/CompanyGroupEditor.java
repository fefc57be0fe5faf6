/*
 * Browses the EMPRESAS rows of one company group, ordered by GRUPO then CODIGO, and lets the user
 * attach or detach companies without inserting rows. The shared companyField is the record's
 * CODIGO column and also the key of a lookup relation that fills nameField with the company name.
 * createPanel places the grid above a one-row form built from those same fields. assignToGroup and
 * removeFromGroup run guarded UPDATE statements against the current record's GRUPO and CODIGO, and
 * report a miss as an SQLException when no row matched.
 */
package accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/** Master/detail browser for a selected company group. */
class CompanyGroupEditor extends Browser {

   final CompanyGroupsWindow parent;

   /**
    * Shared by the current record, the name relation, the grid column and the form, so one edit
    * drives all of them.
    */
   private TextField companyField = new NumberField(4);
   private TextField nameField = new TextField(40);

   CompanyGroupEditor(CompanyGroupsWindow parent) {
      super(parent, "EMPRESAS", "");
      this.parent = parent;
      // Companies are only moved between groups here; rows are never created.
      setInsertAllowed(false);
      buildLayout();
   }

   private void buildLayout() {
      Record record = getCurrentRecord();
      record.addField("GRUPO");
      record.put("CODIGO", companyField);
      setSortOrder("GRUPO,CODIGO");
      setPanel(parent.groupForm);

      // Looks up NOMBRE in EMPRESAS by the same CODIGO field, which is how nameField and the
      // Empresa grid column get their text.
      Record relation = new Record();
      relation.put("CODIGO", companyField);
      relation.put("NOMBRE", nameField);
      addRelation("CODIGO", relation, "EMPRESAS", "Empresa");

      ColumnSet columns = getGrid();
      columns.addColumn("CODIGO", "", 4, "GRUPO,CODIGO");
      columns.addFieldColumn(fieldName(nameField), "Empresa", 40);
   }

   /** Create the selector/detail form shown in the group dialog. */
   final JComponent createPanel() {
      FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new SectionBorder());
      formPanel.addRow("Empresa:", companyField, nameField);
      formPanel.addComponent(Icons.FORM_ICON);

      // Hands the code field to the owning window as its list of editable fields.
      parent.setFields(new JComponent[] { companyField });

      JPanel panel = new JPanel(new BorderLayout());
      panel.add(getGrid(), BorderLayout.CENTER);
      panel.add(formPanel, BorderLayout.SOUTH);
      return panel;
   }

   /** Assign the selected company only if it does not already belong to a group. */
   @Override
   @SneakyThrows
   public void assignToGroup() {
      // The GRUPO IS NULL guard turns the update into a no-op for a company already in any group,
      // so the zero-count check below is how that case is detected.
      try (PreparedStatement st = getConnection().prepareStatement("UPDATE EMPRESAS SET GRUPO=? WHERE GRUPO IS NULL AND CODIGO=?")) {
         Record record = getCurrentRecord();
         Integer key = (Integer)record.get("CODIGO");
         st.setObject(1, record.get("GRUPO"));
         st.setObject(2, key);

         if (st.executeUpdate() == 0) {
            throw new SQLException("La empresa " + key + " ya está asignada a otro grupo.");
         }
      }
   }

   /** Remove the selected company from the current group. */
   @Override
   @SneakyThrows
   public void removeFromGroup() {
      // Matching on GRUPO as well means a company that has already left or changed group updates
      // nothing and raises the error below.
      try (PreparedStatement st = getConnection().prepareStatement("UPDATE EMPRESAS SET GRUPO=NULL WHERE GRUPO=? AND CODIGO=?")) {
         Record record = getCurrentRecord();
         st.setObject(1, record.get("GRUPO"));
         st.setObject(2, record.get("CODIGO"));

         if (st.executeUpdate() == 0)
            throw new SQLException("No se ha podido quitar la empresa del grupo.");
      }
   }
}
