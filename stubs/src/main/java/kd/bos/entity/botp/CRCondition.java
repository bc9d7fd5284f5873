// Stand-in for the application platform: a condition or formula from the condition editor (expression, description, translated text).
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class CRCondition {
    private String expression;
    private String description;
    private String exprTran;

    /** The expression text for the evaluator (kd.bos.algo.expr.Expression). */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public LocaleString getDescription() {
        return new LocaleString(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocaleString getLocaleExprTran() {
        return new LocaleString(exprTran);
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
