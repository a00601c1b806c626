/*
 * Stores one rule in the private "Rule" SharedPreferences file under keys prefixed rule_0 and
 * reads it back as RuleData. save writes the raw address, port and application text, the process
 * flag and an exists marker. load checks that marker to tell a never-saved rule from a saved one.
 * It then builds a RuleData, whose constructor parses the stored text through its apply methods.
 */
package com.cyvania.proxifier.data.model

import android.app.Activity
import android.content.Context
import com.cyvania.proxifier.data.PrxUiResult
import com.cyvania.proxifier.ui.RuleEdit.RuleEditResult

class RuleStorage
{
    companion object {
        fun save(
            activity: Activity,
            isProcess: Boolean,
            addresses: String,
            ports: String,
            applications: String
        ) : RuleEditResult {
            try {
                val prefs = activity.getSharedPreferences("Rule", Context.MODE_PRIVATE)
                val editor = prefs.edit()

                // A single fixed slot, so every save overwrites the previous rule. The name and
                // order number are not stored.
                val key = "rule_0"

                editor.putBoolean("${key}_exists", true)
                editor.putString("${key}_addrs", addresses)
                editor.putString("${key}_apps", applications)
                editor.putString("${key}_ports", ports)
                editor.putBoolean("${key}_isProcess", isProcess)

                editor.apply()

                return RuleEditResult(true)
            } catch (e: Exception) {
                return RuleEditResult(
                    false,
                    "Rule edit failed: ${e.localizedMessage}"
                )
            }
        }

        fun load(context: Context) : PrxUiResult<RuleData> {
            try {
                val prefs = context.getSharedPreferences("Rule", Context.MODE_PRIVATE)
                val key = "rule_0"
                val exists = prefs.getBoolean("${key}_exists", false)

                // The never-saved case returns a rule named Def with isProcess false. A saved rule
                // that lacks its flag reads true instead.
                if (!exists) {
                    return PrxUiResult.Success(RuleData(0, "Def", false, "", "", ""))

                }

                // Order 0 and an empty name are used because neither is persisted.
                return PrxUiResult.Success(
                    data = RuleData(
                        0,
                        "",
                        prefs.getBoolean("${key}_isProcess", true),
                        prefs.getString("${key}_addrs","").toString(),
                        prefs.getString("${key}_ports","").toString(),
                        prefs.getString("${key}_apps", "").toString()
                    )
                )

            } catch (e: Exception) {
                // Errors come back as an Error result, including any thrown while RuleData parses
                // the stored text.
                return PrxUiResult.Error("Rule load failed with exception ${e.localizedMessage}")
            }
        }
    }
}
