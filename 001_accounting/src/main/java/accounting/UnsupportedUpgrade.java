package accounting;

import java.sql.SQLException;

/**
 * Throws an SQLException to inform the user that his database version
 * is not upgradable (or does not want to).
 */
class UnsupportedUpgrade extends DbAccess {

  final String version;
  final DbUpgrader owner;

  UnsupportedUpgrade( DbUpgrader dbUpgrade, String version ) {
    this.owner = dbUpgrade;
    this.version = version;
  }

  @Override
  public void upgrade() throws SQLException {
    throw new SQLException( "Para actualizar versiones anteriores a " + version + " debe contactar con Acme Soluciones." );
  }
}
