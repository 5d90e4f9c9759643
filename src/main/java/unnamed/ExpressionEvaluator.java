/*
 * Evaluates integer arithmetic, comparison and logical expressions given as text, with named
 * variables whose string values are parsed as integers. setExpression stores the text, clears the
 * variables table and seeds it with every name it finds, each mapped to an empty string.
 * setVariable then fills in values, but only for names already present, so it must come after
 * setExpression. evaluate and evaluateBoolean both run reduceExpression. It takes one
 * parenthesized group per pass, tokenizes it, applies operators by priority, and splices the
 * result back into the text. It leaves the last arithmetic value in result and the last truth
 * value in boolResult.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ExpressionEvaluator {
  private String expression;
  /**
   * Running parenthesis nesting during each scan in reduceExpression; a nonzero value at the end
   * of a scan means unbalanced parentheses.
   */
  private int depth = 0;
  /**
   * Value of the last arithmetic step applied, e.g. "2*3<a" leaves 6 here even though the
   * expression is a comparison.
   */
  private int result = 0;
  /**
   * Last comparison or logical result; it is never reset, so an expression without such an
   * operator leaves the value from an earlier evaluation.
   */
  private boolean boolResult = false;
  /**
   * Indexed by throwError: 0 for an opening parenthesis with no closing one after it, 1 for
   * unbalanced nesting, 3 for a zero divisor.
   */
  private static String[] errorMessages = {"Syntax Error", "Unbalanced Parentheses", "No Expression Present", "Division by Zero"};
  private String lastName = "";
  private String lastValue = "";
  /**
   * Maps each variable name to its value string; an empty string fails Integer.parseInt, so every
   * name used in arithmetic must be set first.
   */
  public Hashtable variables = new Hashtable();

  public ExpressionEvaluator() {
    this.depth = 0;
  }

  /**
   * Scans for names: a letter, '_' or '.' starts or extends one, a digit extends only a name
   * already begun, and anything else ends it. For "a1+2>b" this yields "a1" and "b", while "2" is
   * skipped.
   */
  public final void setExpression(String expr) {
    this.expression = expr;

    // Drops names and values from any earlier expression, so setVariable calls made before this
    // one are lost.
    this.variables.clear();

    Vector names = new Vector();
    String currentName = "";

    for (int i = 0; i < this.expression.length(); ++i) {
      char ch = this.expression.charAt(i);

      if (isIdentifierChar(ch)) {
        currentName = currentName + ch;
        continue;
      }
      if ((!(Character.isDigit(ch))) || (currentName.length() <= 0)) {
        if (currentName.length() <= 0)
          continue;
        names.addElement(currentName);

        currentName = "";
        continue;
      }

      currentName = currentName + ch;
    }

    if (currentName.length() > 0) {
      names.addElement(currentName);
    }

    // Duplicate names are stored once, each starting with an empty value.
    for (int i = 0; i < names.size(); ++i) {
      Object name = names.elementAt(i);
      if (this.variables.containsKey(name))
        continue;
      this.variables.put(name, "");
    }

    // This name is always registered, so setVariable accepts it even when the expression does not
    // mention it.
    String name = "h.Crit";

    if (this.variables.containsKey(name))
      return;
    this.variables.put(name, "");
  }

  /**
   * Any failure, including NumberFormatException from an unset variable, is rethrown as a plain
   * Exception carrying only the original message.
   */
  public final int evaluate() throws Exception {
    try {
      reduceExpression(this.expression);
      return this.result;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Runs the same reduction as evaluate but returns boolResult.
   */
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
   * Each loop pass reduces one parenthesized group to a single token and splices it back into
   * expr, until no parenthesis remains. With no parentheses left, the whole text is evaluated and
   * the loop ends.
   */
  private void reduceExpression(String expr)
    throws Exception
  {
    while (true)
    {
      int left = -1;
      int right = -1;
      int index = 0;
      int maxDepth = 0;
      this.depth = 0;

      // find the deepest opening parenthesis and its closing one
      for (index = 0; index < expr.length(); ++index) {
        char ch = expr.charAt(index);

        // Only a parenthesis that reaches a new maximum depth moves left, so left ends at the
        // first deepest group. right is the first ')' after it, which closes that group: in
        // "(a+(b*2))-c", the group chosen is "b*2".
        if (ch == '(') {
          this.depth += 1;
          if (this.depth > maxDepth) {
            maxDepth = this.depth;
            left = index;
            right = expr.indexOf(")", left);

            // An opening parenthesis with no ')' anywhere after it fails at once with "Syntax
            // Error".
            if (right == -1)
              throwError(0);
          }
        }
        if (ch != ')')
          continue;
        this.depth -= 1;
      }
      // A count left above or below zero, as in "(a))", fails with "Unbalanced Parentheses".
      if (this.depth != 0)
        throwError(1);

      StringBuffer partExpression = new StringBuffer();

      if (left >= 0)
        partExpression.append(expr.substring(left + 1, right));
      else
        partExpression.append(expr);
      String twoChars;
      char ch;
      Vector parts = new Vector();
      // Nonzero means the previous token was an operator or nothing, so a following '-' begins a
      // negative number; it starts at 1 so a leading "-5" is a signed literal.
      int lastOp = 1;

      String token = "";
      index = 0;

      // split the sub-expression into operands and operators
      while (index < partExpression.length())
      {
        ch = partExpression.charAt(index);
        ++index;
        // spaces around operators and operands are skipped
        if (ch == ' ')
          continue;
        twoChars = "";

        // Two-character operators such as "<=", "&&" and "==" are matched first. The branch at the
        // bottom of the loop then steps index past their second character.
        if (index < partExpression.length()) {
          twoChars = new StringBuffer().append(ch).append(partExpression.charAt(index)).toString();
        }

        if (!(twoChars.equals(""))) {
          if (isOperator(twoChars)) {
            if (token.length() > 0)
              parts.addElement(token);
            token = twoChars;
          }
          else {
            // Not a two-character operator, so the lookahead is undone and ch alone is tested as
            // an operator.
            index -= 1;
            if (isOperator(new StringBuffer().append(ch).toString())) {
              if (token.length() > 0)
                parts.addElement(token);
              token = new StringBuffer().append(ch).toString();
            }
          }
        }
        else {
          index -= 1;
        }
        if ((isIdentifierChar(ch)) || (Character.isDigit(ch)) || (ch == '.')) {
          token = token + ch;

          // A digit, letter, '_' or '.' extends the operand and marks that the next '-' is binary.
          // Tracing "a<=-3" gives the parts "a", "<=", "-3".
          lastOp = 0;
          ++index;
        } else if ((lastOp != 0) && ((token.equals("-")) || (token.equals("+")))) {
          // a minus right after an operator starts a negative number; a plus there is dropped
          token = ch == '+' ? "" : new StringBuffer().append(ch).toString();

          lastOp = 0;
          ++index;
        } else {
          if (token.length() > 0) {
            parts.addElement(token);

            token = "";
            lastOp = 1;
          }
          ++index;
        }
      }

      if (token.length() > 0) {
        parts.addElement(token);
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
      // && and || share one priority, so a mix of them is applied left to right, after every
      // equality, comparison and arithmetic operator.
      operatorPriorities[8] = 4;
      operatorPriorities[9] = 4;
      operatorPriorities[10] = 3;
      operatorPriorities[11] = 3;

      // A group holding one token must be an integer literal here: "(5)" sets result to 5, while
      // "(a)" throws NumberFormatException.
      if (parts.size() == 1) {
        this.result = Integer.parseInt((String)parts.elementAt(0));
      }

      int opIndex;
      int opPosition;
      // Each pass applies one operator and shrinks parts by two, until findNextOperator finds none
      // left.
      while ((opIndex = findNextOperator(operators, operatorPriorities, parts)) >= 0) {
        if ((opPosition = parts.indexOf(operators[opIndex])) <= 0) {
          continue;
        }

        String value1 = (String)parts.elementAt(opPosition - 1);
        String value2 = (String)parts.elementAt(opPosition + 1);
        int value1Int;
        int value2Int;
        if (opIndex > 3) {
          if (opIndex < 8) {
            this.boolResult = compare(value1, value2, operators[opIndex]);
            parts.setElementAt(String.valueOf(this.boolResult), opPosition);
          }
          else if (opIndex > 7) {
            // Operands of &&, || and of == or != between truth values are the literal strings
            // "true" or "false" left by earlier comparisons.
            if ((value1.equals("true")) || (value1.equals("false")))
            {
              // Only the left operand is checked for a truth string; on the right, any string
              // other than "true" counts as false.
              boolean value1b = value1.equals("true");
              boolean value2b = value2.equals("true");
              boolean answer = false;

              if (operators[opIndex].equals("&&")) {
                answer = (value1b) && (value2b);
              }

              if (operators[opIndex].equals("||")) {
                answer = (value1b) || (value2b);
              }

              if (operators[opIndex].equals("==")) {
                answer = value1b == value2b;
              }

              if (operators[opIndex].equals("!=")) {
                answer = value1b != value2b;
              }

              this.boolResult = answer;

              parts.setElementAt(String.valueOf(answer), opPosition);
            }
            else
            {
              // A left operand that is not a truth string makes == and != compare integers.
              // compare has no case for && or ||, so those yield false.
              this.boolResult = compare(value1, value2, operators[opIndex]);
              parts.setElementAt(String.valueOf(this.boolResult), opPosition);
            }
          }
        }
        else
        {
          // An operand starting with a letter, '_' or '.' is a variable; a name missing from the
          // table yields null, and Integer.parseInt then throws NumberFormatException.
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

          if (operators[opIndex].equals("+")) {
            totalResult = value1Int + value2Int;
          }

          if (operators[opIndex].equals("-")) {
            totalResult = value1Int - value2Int;
          }

          if (operators[opIndex].equals("*")) {
            totalResult = value1Int * value2Int;
          }

          if (operators[opIndex].equals("/")) {
            // Integer division truncates toward zero, so -7/2 gives -3.
            if (value2Int == 0)
              throwError(3);
            else {
              totalResult = value1Int / value2Int;
            }
          }
          this.result = totalResult;

          // The operator slot takes the result. The right operand is removed before the left one
          // so that opPosition - 1 still points at the left operand.
          parts.setElementAt(String.valueOf(totalResult), opPosition);
        }

        // Example: the parts "2", "*", "3", "+", "4" become "6", "+", "4".
        parts.removeElementAt(opPosition + 1);
        parts.removeElementAt(opPosition - 1);
      }

      if (left < 0)
        break;
      // Replaces the group, parentheses included, with its one remaining token, so "(2+3)*4"
      // becomes "5*4" for the next pass.
      expr = new StringBuffer().append(expr.substring(0, left)).append((String)parts.elementAt(0)).append(expr.substring(right + 1, expr.length())).toString();

      if (expr.length() <= 0)
        break;
    }
  }

  /**
   * Returns the index into operators of the operator to apply next, or -1 when none remains. A
   * lower priority value wins, and ties go to the smaller position in parts.
   */
  private static int findNextOperator(String[] operators, byte[] priorities, Vector parts)
  {
    int currentOp = -1;
    // Starts above every priority so the first operator present always wins the first test.
    int currentPriority = 100;
    int currentPosition = -1;

    for (int i = 0; i < operators.length; ++i) {
      if (!(parts.contains(operators[i])))
        continue;
      if (currentPriority > priorities[i]) {
        currentPriority = priorities[i];
        currentPosition = parts.indexOf(operators[i]);
        currentOp = i;
      }
      else
      {
        // An equal priority wins only at an earlier position. For "8", "-", "2", "+", "1", the "+"
        // is found first at position 3, then "-" replaces it at position 1, giving (8-2)+1 = 7
        // rather than 8-(2+1) = 5.
        if ((currentPriority != priorities[i]) || (currentPosition <= parts.indexOf(operators[i])))
          continue;
        currentPosition = parts.indexOf(operators[i]);
        currentOp = i;
      }
    }

    return currentOp;
  }

  /**
   * Resolves operands the same way the arithmetic branch does and applies one relational operator;
   * any other operator string returns false.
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
    boolean answer = false;

    if (operator.equals("<")) {
      answer = value1Int < value2Int;
    }

    if (operator.equals("<=")) {
      answer = value1Int <= value2Int;
    }

    if (operator.equals(">")) {
      answer = value1Int > value2Int;
    }

    if (operator.equals(">=")) {
      answer = value1Int >= value2Int;
    }

    if (operator.equals("==")) {
      answer = value1Int == value2Int;
    }

    if (operator.equals("!=")) {
      answer = value1Int != value2Int;
    }

    return answer;
  }

  /**
   * errorIndex must be 0 to 3 to select a message.
   */
  private static void throwError(int errorIndex)
    throws Exception
  {
    throw new Exception(errorMessages[errorIndex]);
  }

  /**
   * Names not already in variables are ignored without error, so a value set for an unknown name
   * is silently lost.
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

  /**
   * Returns null for an unknown name; callers pass the result straight to Integer.parseInt.
   */
  private String lookupVariable(String name)
  {
    if (this.variables.containsKey(name)) {
      return (String)this.variables.get(name);
    }
    return null;
  }

  /**
   * Looks for the whole token in a space-separated list, so a space, or a fragment such as "=",
   * "&", "|", "!" or "+ ", is no operator.
   */
  private static boolean isOperator(String token)
  {
    if (new StringBuffer().append(" + ").append("* ").append("/ ").append("( ").append(") ").append("< ").append("<= ").append("> ").append(">= ").append("!= ").append("&& ").append("|| ").append("== ").append("- ").toString().indexOf(new StringBuffer().append(' ').append(token).append(' ').toString()) != -1) {
      return true;
    }
    return false;
  }

  /**
   * Letters, '_' and '.' only: digits are excluded, so a digit can only continue a name already
   * begun, never start one.
   */
  private static boolean isIdentifierChar(char ch)
  {
    if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || (ch == '_') || (ch == '.')) {
      return true;
    }
    return false;
  }
}
