/*
 * Shows a byte[] result in the panel's display: null or empty clears it; otherwise the bytes are
 * parsed as an XmlResponse and its string is shown, or the exception's text if parsing fails.
 */
package accounting;

import lib.util.Callback;

class ReportCallback extends Callback
  {
  final XmlViewPanel viewPanel;

  ReportCallback(XmlViewPanel parent)
    {
    viewPanel = parent ;
    }

  @Override public void onResult(Object results)
    {
    super.onResult(results) ;
    if (results == null || ((byte[])results).length == 0)
      {
      viewPanel.display.setContent(null) ;
      return ;
      }
    try 
      {
      XmlResponse response = new XmlResponse(viewPanel.documentBuilder,(byte[])results) ;
      viewPanel.display.setContent(response.toString()) ;
      }
    catch (Exception ex)
      {
      viewPanel.display.setContent(ex.toString());
      }
    }

  }
