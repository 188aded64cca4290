-- An app's main.lua that uses both plugins and prints each event that they send back.
local orientation = require("plugin.orientation")
local reviewPopUp = require("plugin.reviewPopUp")

local function printEvent(event)
    local fields = {}
    for key, value in pairs(event) do
        fields[#fields + 1] = key .. "=" .. tostring(value)
    end
    table.sort(fields)
    print(table.concat(fields, " "))
end

orientation.init("portrait", function(event)
    printEvent(event)
    if event.state == "portrait" then
        orientation.setOrientation("landscapeLeft")
    end
    print("getOrientation: " .. orientation.getOrientation())
end)

reviewPopUp.init(function(event)
    printEvent(event)
    if event.status == "ready" then
        reviewPopUp.show(printEvent)
    end
end, true)
