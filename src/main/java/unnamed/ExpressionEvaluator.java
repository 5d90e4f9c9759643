package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Evaluates integer and boolean expressions held as text. Names found by setExpression become the
 * only variables setVariable will accept.
 */
public final class ExpressionEvaluator {
  private String expression;
  private int depth = 0;
  private int result = 0;
  private boolean boolResult = false;
  private static String[] errorMessages = {"Syntax Error", "Unbalanced Parentheses", "No Expression Present", "Division by Zero"};
  private String lastName = "";
  private String lastValue = "";
  public Hashtable variables = new Hashtable();

  public ExpressionEvaluator() {
    this.depth = 0;
  }

  /**
   * Replaces all previous variables. Every name found in the new expression is mapped to "" until
   * setVariable gives it a value.
   */
  public final void setExpression(String expr) {
    this.expression = expr;

    this.variables.clear();

    Vector names = new Vector();
    String cname = "";

    for (int i = 0; i < this.expression.length(); ++i) {
      char achar = this.expression.charAt(i);

      // Letters, '_' and '.' start or extend a name. A digit only extends a name already begun, so
      // "hp2" is one name and "2hp" yields "hp".
      if (isIdentifierChar(achar)) {
        cname = cname + achar;
        continue;
      }
      if ((!(Character.isDigit(achar))) || (cname.length() <= 0)) {
        if (cname.length() <= 0)
          continue;
        names.addElement(cname);

        cname = "";
        continue;
      }

      cname = cname + achar;
    }

    if (cname.length() > 0) {
      names.addElement(cname);
    }

    for (int i = 0; i < names.size(); ++i) {
      Object name = names.elementAt(i);
      if (this.variables.containsKey(name))
        continue;
      this.variables.put(name, "");
    }

    // This name is always registered, whether or not the expression mentions it.
    String name = "h.Crit";

    if (this.variables.containsKey(name))
      return;
    this.variables.put(name, "");
  }

  /**
   * Only the message of the failure is kept. The original exception type and stack trace are
   * replaced.
   */
  public final int evaluate() throws Exception {
    try {
      reduceExpression(this.expression);
      return this.result;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  public final boolean evaluateBoolean()
    throws Exception
  {
    try {
      reduceExpression(this.expression);
      return this.boolResult;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Reduces the innermost parenthesised group first and splices its single remaining token back
   * into the text. It then repeats until no '(' is left.
   */
  private void reduceExpression(String expr)
    throws Exception
  {
    while (true)
    {
      int left = -1;
      int right = -1;
      int index = 0;
      int pd = 0;
      this.depth = 0;

      // find the deepest opening parenthesis and its closing one
      for (index = 0; index < expr.length(); ++index) {
        char tchar = expr.charAt(index);

        if (tchar == '(') {
          this.depth += 1;
          // The first '(' that reaches the greatest depth wins. Its partner is the first ')' after
          // it, which has no nested group inside.
          if (this.depth > pd) {
            pd = this.depth;
            left = index;
            right = expr.indexOf(")", left);

            if (right == -1)
              throwError(0);
          }
        }
        if (tchar != ')')
          continue;
        this.depth -= 1;
      }
      if (this.depth != 0)
        throwError(1);

      StringBuffer partExpression = new StringBuffer();

      if (left >= 0)
        partExpression.append(expr.substring(left + 1, right));
      else
        partExpression.append(expr);
      String templ;
      char achar;
      Vector parts = new Vector();
      int lastOp = 1;

      String wasIndirect = "";
      index = 0;

      // split the sub-expression into operands and operators
      while (index < partExpression.length())
      {
        achar = partExpression.charAt(index);
        ++index;
        // spaces around operators and operands are skipped
        if (achar == ' ')
          continue;
        templ = "";

        // Looks one character ahead so that two-character operators such as "<=" and "&&" become a
        // single token.
        if (index < partExpression.length()) {
          templ = new StringBuffer().append(achar).append(partExpression.charAt(index)).toString();
        }

        if (!(templ.equals(""))) {
          if (isOperator(templ)) {
            if (wasIndirect.length() > 0)
              parts.addElement(wasIndirect);
            wasIndirect = templ;
          }
          else {
            index -= 1;
            if (isOperator(new StringBuffer().append(achar).toString())) {
              if (wasIndirect.length() > 0)
                parts.addElement(wasIndirect);
              wasIndirect = new StringBuffer().append(achar).toString();
            }
          }
        }
        else {
          index -= 1;
        }
        if ((isIdentifierChar(achar)) || (Character.isDigit(achar)) || (achar == '.')) {
          wasIndirect = wasIndirect + achar;

          lastOp = 0;
          ++index;
        } else if ((lastOp != 0) && ((wasIndirect.equals("-")) || (wasIndirect.equals("+")))) {
          // a minus right after an operator starts a negative number; a plus there is dropped
          wasIndirect = achar == '+' ? "" : new StringBuffer().append(achar).toString();

          lastOp = 0;
          ++index;
        } else {
          if (wasIndirect.length() > 0) {
            parts.addElement(wasIndirect);

            wasIndirect = "";
            lastOp = 1;
          }
          ++index;
        }
      }

      if (wasIndirect.length() > 0) {
        parts.addElement(wasIndirect);
      }

      // The index ranges matter below. 0 to 3 are arithmetic, 4 to 7 are comparisons, 8 and 9 are
      // logical, and 10 and 11 are equality, which is applied before the logical ones.
      String[] operators = { "*", "/", "+", "-", "<", "<=", ">", ">=", "&&", "||", "==", "!=" };

      // lower value binds tighter
      byte[] operatorPriorities = new byte[12];
      operatorPriorities[0] = 0;
      operatorPriorities[1] = 0;
      operatorPriorities[2] = 1;
      operatorPriorities[3] = 1;
      operatorPriorities[4] = 2;
      operatorPriorities[5] = 2;
      operatorPriorities[6] = 2;
      operatorPriorities[7] = 2;
      operatorPriorities[8] = 4;
      operatorPriorities[9] = 4;
      operatorPriorities[10] = 3;
      operatorPriorities[11] = 3;

      // A group holding a lone token is taken as the result directly, so that token must parse as
      // an int.
      if (parts.size() == 1) {
        this.result = Integer.parseInt((String)parts.elementAt(0));
      }

      int tempOpIndex;
      int tempEBIndex;
      // Applies operators one at a time, tightest first. Among operators of equal priority the
      // leftmost goes first. For "2-3+4", "-" gives -1 and then "+" gives 3.
      while ((tempOpIndex = findNextOperator(operators, operatorPriorities, parts)) >= 0) {
        if ((tempEBIndex = parts.indexOf(operators[tempOpIndex])) <= 0) {
          continue;
        }

        String value1 = (String)parts.elementAt(tempEBIndex - 1);
        String value2 = (String)parts.elementAt(tempEBIndex + 1);
        int value1Int;
        int value2Int;
        if (tempOpIndex > 3) {
          if (tempOpIndex < 8) {
            this.boolResult = compare(value1, value2, operators[tempOpIndex]);
            parts.setElementAt(String.valueOf(this.boolResult), tempEBIndex);
          }
          else if (tempOpIndex > 7) {
            // Operands of &&, || and of == or != between truth values are the literal strings
            // "true" or "false" left by earlier comparisons.
            if ((value1.equals("true")) || (value1.equals("false")))
            {
              boolean value1b = value1.equals("true");
              boolean value2b = value2.equals("true");
              boolean tanswer = false;

              if (operators[tempOpIndex].equals("&&")) {
                tanswer = (value1b) && (value2b);
              }

              if (operators[tempOpIndex].equals("||")) {
                tanswer = (value1b) || (value2b);
              }

              if (operators[tempOpIndex].equals("==")) {
                tanswer = value1b == value2b;
              }

              if (operators[tempOpIndex].equals("!=")) {
                tanswer = value1b != value2b;
              }

              this.boolResult = tanswer;

              parts.setElementAt(String.valueOf(tanswer), tempEBIndex);
            }
            else
            {
              this.boolResult = compare(value1, value2, operators[tempOpIndex]);
              parts.setElementAt(String.valueOf(this.boolResult), tempEBIndex);
            }
          }
        }
        else
        {
          // A token that starts with a letter, '_' or '.' is read from the variables. Its stored
          // value must parse as an int.
          if (isIdentifierChar(value1.charAt(0))) {
            value1Int = Integer.parseInt(lookupVariable(value1));
          }
          else {
            value1Int = Integer.parseInt(value1);
          }

          if (isIdentifierChar(value2.charAt(0)))
            value2Int = Integer.parseInt(lookupVariable(value2));
          else {
            value2Int = Integer.parseInt(value2);
          }

          int totalResult = 0;

          if (operators[tempOpIndex].equals("+")) {
            totalResult = value1Int + value2Int;
          }

          if (operators[tempOpIndex].equals("-")) {
            totalResult = value1Int - value2Int;
          }

          if (operators[tempOpIndex].equals("*")) {
            totalResult = value1Int * value2Int;
          }

          // Integer division truncates toward zero: 7/2 is 3 and -7/2 is -3.
          if (operators[tempOpIndex].equals("/")) {
            if (value2Int == 0)
              throwError(3);
            else {
              totalResult = value1Int / value2Int;
            }
          }
          this.result = totalResult;

          // The operator slot takes the result. The right operand is removed before the left one
          // so that tempEBIndex - 1 still points at the left operand.
          parts.setElementAt(String.valueOf(totalResult), tempEBIndex);
        }

        parts.removeElementAt(tempEBIndex + 1);
        parts.removeElementAt(tempEBIndex - 1);
      }

      if (left < 0)
        break;
      expr = new StringBuffer().append(expr.substring(0, left)).append((String)parts.elementAt(0)).append(expr.substring(right + 1, expr.length())).toString();

      if (expr.length() <= 0)
        break;
    }
  }

  /**
   * Returns the index into operators of the operator to apply next, or -1 when none remains. A
   * lower priority value wins, and ties go to the smaller position in exprArray.
   */
  private static int findNextOperator(String[] operators, byte[] priorities, Vector exprArray)
  {
    int currentOp = -1;
    int currentPriority = 100;
    int lastIndex = -1;

    for (int i = 0; i < operators.length; ++i) {
      if (!(exprArray.contains(operators[i])))
        continue;
      if (currentPriority > priorities[i]) {
        currentPriority = priorities[i];
        lastIndex = exprArray.indexOf(operators[i]);
        currentOp = i;
      }
      else
      {
        if ((currentPriority != priorities[i]) || (lastIndex <= exprArray.indexOf(operators[i])))
          continue;
        lastIndex = exprArray.indexOf(operators[i]);
        currentOp = i;
      }
    }

    return currentOp;
  }

  /**
   * Both operands are compared as ints, after variable lookup where needed.
   */
  private boolean compare(String value1, String value2, String operator)
  {
    int value1Int;
    int value2Int;
    if (isIdentifierChar(value1.charAt(0))) {
      value1Int = Integer.parseInt(lookupVariable(value1));
    }
    else {
      value1Int = Integer.parseInt(value1);
    }

    if (isIdentifierChar(value2.charAt(0)))
      value2Int = Integer.parseInt(lookupVariable(value2));
    else {
      value2Int = Integer.parseInt(value2);
    }
    boolean tanswer = false;

    if (operator.equals("<")) {
      tanswer = value1Int < value2Int;
    }

    if (operator.equals("<=")) {
      tanswer = value1Int <= value2Int;
    }

    if (operator.equals(">")) {
      tanswer = value1Int > value2Int;
    }

    if (operator.equals(">=")) {
      tanswer = value1Int >= value2Int;
    }

    if (operator.equals("==")) {
      tanswer = value1Int == value2Int;
    }

    if (operator.equals("!=")) {
      tanswer = value1Int != value2Int;
    }

    return tanswer;
  }

  private static void throwError(int errorIndex)
    throws Exception
  {
    throw new Exception(errorMessages[errorIndex]);
  }

  /**
   * Names not registered by setExpression are silently ignored.
   */
  public final void setVariable(String name, String value)
  {
    if (this.variables.containsKey(name)) {
      this.variables.put(name, value);
      if ((this.lastName.equals(name)) && (this.lastValue.equals(value))) {
        this.lastValue = value;
      }
      this.lastName = name;
      this.lastValue = value;
    }
  }

  private String lookupVariable(String name)
  {
    if (this.variables.containsKey(name)) {
      return ((String)this.variables.get(name)).toString();
    }
    return null;
  }

  /**
   * Looks for the whole token in a space-separated list, so a space, or a fragment such as "=",
   * "&", "|", "!" or "+ ", is no operator.
   */
  private static boolean isOperator(String expr)
  {
    if (new StringBuffer().append(" + ").append("* ").append("/ ").append("( ").append(") ").append("< ").append("<= ").append("> ").append(">= ").append("!= ").append("&& ").append("|| ").append("== ").append("- ").toString().indexOf(new StringBuffer().append(' ').append(expr).append(' ').toString()) != -1) {
      return true;
    }
    return false;
  }

  private static boolean isIdentifierChar(char achar)
  {
    // '.' counts as part of a name, which lets dotted names such as "h.Crit" stay one token.
    if (((achar >= 'a') && (achar <= 'z')) || ((achar >= 'A') && (achar <= 'Z')) || (achar == '_') || (achar == '.')) {
      return true;
    }
    return false;
  }
}
