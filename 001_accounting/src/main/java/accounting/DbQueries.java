/*
 * Looks up table rows into records, binds tasks to Swing input fields, runs groups of tasks and
 * rewrites query text. The exists overloads all delegate to the six-argument form. That form
 * builds a SELECT of the record's columns keyed on the id fields, binds the record's id values and
 * then any extra suppliers in placeholder order, and loads the first matching row into the record.
 * bindAction and runAll report task failures through UiUtil, and the two text helpers work on
 * plain strings only.
 */
package accounting;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import lib.util.CurrentSupplier;
import lib.util.Task;
import lib.util.TextUtil;
import lombok.SneakyThrows;

/**
 * Provides static methods related to SQL queries.
 */
public final class DbQueries {

  @SneakyThrows
  public static boolean exists( Connection connection,
                                String table,
                                String[] idFields,
                                Record record,
                                String extraClause,
                                List parameters )
  {
    try( PreparedStatement stmt
           = buildExistsQuery( connection, table, idFields, record, extraClause ) )
    {
      return bindAndExecute( stmt, idFields, record, parameters );
    }
  }
  
  public static boolean exists( Connection connection,
                                String table,
                                String[] idFields,
                                Record record,
                                String extraClause )
  {
    return exists( connection, table, idFields, record, extraClause, null );
  }

  public static boolean exists( Connection connection,
                                String table,
                                String[] idFields,
                                Record record )
  {
    return exists( connection, table, idFields, record, null, null );
  }

  public static boolean exists( Connection connection,
                                String table,
                                String idFields,
                                Record record )
  {
    // idFields here is one comma-separated string, split by TextUtil.splitCsv before delegating.
    return exists( connection, table, TextUtil.splitCsv( idFields ), record );
  }

  private static PreparedStatement buildExistsQuery( Connection connection,
                                                     String table,
                                                     String[] idFields,
                                                     Record record,
                                                     String extraClause )
    throws SQLException
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append( "SELECT " );
    buffer.append( record.getColumnList() );
    buffer.append( " FROM " );
    buffer.append( table );
    buffer.append( " WHERE " );
    // idFields needs at least one name, because index 0 is read unconditionally. For example, ids
    // {"id","year"} with extra "closed=?" give "SELECT <columns> FROM t WHERE id=? AND year=? AND
    // closed=?".
    buffer.append( idFields[ 0 ] );
    buffer.append( "=?" );
    for( int j = 1; j < idFields.length; j++ ) {
      buffer.append( " AND " );
      buffer.append( idFields[ j ] );
      buffer.append( "=?" );
    }
    if( extraClause != null ) {
      buffer.append( " AND " );
      buffer.append( extraClause );
    }
    return connection.prepareStatement( buffer.toString() );
  }

  private static boolean bindAndExecute( PreparedStatement statement,
                                         String[] idFields,
                                         Record record,
                                         List parameters )
    throws SQLException
  {
    // Checking every id before binding means a null id leaves both the record and the database
    // untouched.
    for( String name : idFields ) {
      if( record.getValue( name ) == null ) {
        return false;
      }
    }
    // JDBC indices start at 1. The shared counter makes the extra parameters continue right after
    // the id values.
    int i = 1;
    for( String name : idFields ) {
      statement.setObject( i++, record.getValue( name ) );
    }
    if( parameters != null ) {
      for( Iterator cursor = parameters.iterator(); cursor.hasNext(); ) {
        CurrentSupplier nextParam = (CurrentSupplier)cursor.next();
        statement.setObject( i++, nextParam.getObject() );
      }
    }
    ResultSet rs = statement.executeQuery();
    // Only the first row is loaded into the record, and any further rows are ignored.
    if( !rs.next() ) {
      return false;
    }
    record.load( rs );
    return true;
  }

  /**
   * The source must also be a Component for the casts below. Sources that are neither a
   * ValidatedField nor a ComboField get nothing bound.
   */
  public static void bindAction( final CurrentSupplier source, final Task action ) {
    if( source instanceof ValidatedField ) {
      ValidatedField butSource = (ValidatedField)source;
      butSource.setValidator( new Function<Boolean, Boolean>() {
        public Boolean apply( Boolean again ) {
          try {
            UiUtil.runTask( (Component)source, action );
          } catch( AssertionError | Exception error ) {
            // With again false, a failure is swallowed and validation still passes. Only a repeat
            // validation shows the error and rejects the input.
            if( again ) {
              UiUtil.showError( (Component)source, error );
              return Boolean.FALSE;
            }
          }
          return Boolean.TRUE;
        }
      } );
    } else if( source instanceof ComboField ) {
      ComboField comboSource = (ComboField)source;
      comboSource.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent evt ) {
          try {
            UiUtil.runTask( (Component)source, action );
          } catch( AssertionError | Exception error ) {
            UiUtil.showError( (Component)source, error );
          }
        }
      } );
    }
  }

  /**
   * Keys must be Tasks and run in the map's insertion order. The first failure stops the remaining
   * tasks and is rethrown after its mapped component, if any, is brought into view.
   */
  public static void runAll( LinkedHashMap recordWithComp )
    throws DbException,
           EOFException,
           FileNotFoundException,
           InterruptedIOException,
           UnsupportedEncodingException,
           SocketException
  {
    for( Iterator i = recordWithComp.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry)i.next();
      try {
        Task runnable = (Task)e.getKey();
        runnable.run();
      } catch( AssertionError | Exception error ) {
        if( e.getValue() instanceof JComponent ) {
          JComponent comp = (JComponent)e.getValue();
          Window w = SwingUtilities.windowForComponent( comp );
          // Only frames of type BaseFrame2 and BaseDialog windows can reveal the component. In any
          // other window the error is rethrown without that step.
          if( w instanceof BaseFrame2 ) {
            UiUtil.showComponent( comp );
          } else if( w instanceof BaseDialog ) {
            ((BaseDialog)w).showComponent( comp );
          }
        }
        throw error;
      }
    }
  }

  /**
   * When the text contains '%', apostrophes become '%' and runs of '%' collapse to one, so
   * "ab''%c" becomes "ab%c". Otherwise the words split on spaces and apostrophes are joined by '%'
   * and wrapped in it, so "foo bar" becomes "%foo%bar%" and "" becomes "%".
   */
  public static String toLikePattern( String pattern ) {
    StringBuilder result = new StringBuilder();
    if( pattern.contains( "%" ) ) {
      int length = pattern.length();
      for( int i = 0; i < length; i++ ) {
        char ch = pattern.charAt( i );
        if( ch == '\'' ) {
          ch = '%';
        }
        if( ch != '%' ||
            result.length() == 0 ||
            result.charAt( result.length() - 1 ) != '%' )
        {
          result.append( ch );
        }
      }
    } else {
      StringTokenizer tokens = new StringTokenizer( pattern, " '" );
      while( tokens.hasMoreTokens() ) {
        result.append( '%' ).append( tokens.nextToken() );
      }
      result.append( '%' );
    }
    return result.toString();
  }

  /**
   * Counts '?' placeholders that are outside single-quoted literals and not preceded by a
   * backslash. For example, "a=? AND b='?' AND c=\?" counts 1.
   */
  public static int countParameters( String queryText ) {
    int result = 0;
    boolean inLitteral = false;
    boolean escaping = false;
    int length = queryText.length();
    for( int i = 0; i < length; i++ ) {
      char ch = queryText.charAt( i );
      switch( ch ) {
        case '\\':
          // A second backslash cancels the first, so '?' after "\\\\" is counted again. The
          // continue skips the reset below, so an escape affects only the next character.
          escaping = !escaping;
          continue;
        case '\'':
          if( !escaping ) {
            // An escaped quote neither opens nor closes a literal.
            inLitteral = !inLitteral;
          }
          break;
        case '?':
          if( !escaping && !inLitteral ) {
            result++;
          }
          break;
      }
      escaping = false;
    }
    return result;
  }
}
