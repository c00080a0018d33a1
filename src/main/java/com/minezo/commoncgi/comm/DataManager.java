/*
 * Collects the results, redirect target and data formatter that a commit produces, for later
 * reading. Results are kept in arrival order and looked up by ID, and a second result with an
 * existing ID is merged into the first instead of being added.
 */
package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.util.DataFormatter;
import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;

public class DataManager
{
  private ArrayList resultList = new ArrayList();
  private String redirect;
  private DataFormatter formatter;

  /**
   * Returns the first result whose ID equals the argument, or null.
   */
  public ResultUnit getResultUnit(String ID)
  {
    for (int i = 0; i < resultList.size(); i++)
    {
      ResultUnit resultUnit = (ResultUnit) resultList.get(i);

      if (resultUnit.getID().equals(ID))
      {
        return resultUnit;
      }
    }

    return null;
  }

  /**
   * When a result with this ID already exists, a successful newcomer appends its parameters and
   * passes its table node to setTableNode. A failed newcomer marks the stored result failed and
   * copies its messages, leaving the stored parameters untouched.
   */
  public void addResultUnit(ResultUnit result)
  {
    ResultUnit resultUnit = getResultUnit(result.getID());
    if ( resultUnit == null )
    {
      resultList.add(result);
    } 
    else
    {
        if ( result.getStatus() )
        {
            ArrayList parameters = result.getParameters();
            for ( int i = 0 ; i < parameters.size() ; i++ )
            {
                resultUnit.addParameter((Parameter) parameters.get(i));
            }
            
            XNode tableXNode=result.getTableNode();
            resultUnit.setTableNode(tableXNode);
        }
        else
        {
            resultUnit.setStatus(false);
            resultUnit.setMsg(result.getMsg(),result.getEncodedMsg());
        }
    }
  }

  /**
   * Creates an empty result with this ID when none exists, then appends the parameter to it.
   */
  public void addParameter(String resultID, String paramID, String value)
  {
    ResultUnit resultUnit = getResultUnit(resultID);
    if ( resultUnit == null )
    {
      resultUnit = new ResultUnit(resultID);
      addResultUnit(resultUnit);
    }

    resultUnit.addParameter(new Parameter(paramID, value));
  }
  
  void setRedirect(String line)
  {
    redirect = line;
  }
  
  public String getRedirect()
  {
    return redirect;
  }
  
  public void setDataFormatter(DataFormatter formatter)
  {
    this.formatter = formatter;
  }
  
  public DataFormatter getDataFormatter()
  {
    return formatter;
  }
}
