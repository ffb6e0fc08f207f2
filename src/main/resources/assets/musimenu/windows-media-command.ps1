# MusiMenu Windows media commands (Windows PowerShell 5.1), started by WindowsMediaBridge.
# Reads lines "command TAB positionMs TAB label" (toggle, play, pause, next, previous, seek) from stdin, sends the
# command to the media session of the app that matches the label and answers "OK TAB source" or "ERROR TAB message".
$ErrorActionPreference = 'Stop'
[Console]::InputEncoding = New-Object System.Text.UTF8Encoding $false
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false

Add-Type -AssemblyName System.Runtime.WindowsRuntime
$null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType = WindowsRuntime]

$asTaskGeneric = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1

function Wait-WinRt($operation, [Type]$resultType) {
    $task = $asTaskGeneric.MakeGenericMethod($resultType).Invoke($null, @($operation))
    if (-not $task.Wait(5000)) {
        throw 'Windows did not answer in time'
    }
    $task.Result
}

function Get-Message($record) {
    $exception = $record.Exception
    while ($null -ne $exception.InnerException) {
        $exception = $exception.InnerException
    }
    $exception.Message -replace '[\t\r\n]+', ' '
}

function Test-Browser([string]$appId) {
    $id = $appId.ToLowerInvariant()
    foreach ($name in 'chrome', 'msedge', 'firefox', '308046b0af4a39cb', 'opera', 'brave', 'vivaldi') {
        if ($id.Contains($name)) {
            return $true
        }
    }
    return $false
}

# Same choice of app as windows-media-bridge.ps1.
function Test-ProviderApp([string]$appId, [string]$label) {
    if ([string]::IsNullOrEmpty($appId)) {
        return $false
    }
    $id = $appId.ToLowerInvariant()
    switch ($label) {
        'Spotify' { return $id.Contains('spotify') }
        'YouTube Music' { return $id.Contains('youtube') -or (Test-Browser $appId) }
        'SoundCloud' { return $id.Contains('soundcloud') -or (Test-Browser $appId) }
    }
    return $true
}

function Find-Session($manager, [string]$label) {
    $candidates = @($manager.GetSessions() | Where-Object { Test-ProviderApp $_.SourceAppUserModelId $label })
    if ($candidates.Count -eq 0) {
        return $null
    }
    foreach ($session in $candidates) {
        if ([string]$session.GetPlaybackInfo().PlaybackStatus -eq 'Playing') {
            return $session
        }
    }
    $current = $manager.GetCurrentSession()
    foreach ($session in $candidates) {
        if ($null -ne $current -and $session.SourceAppUserModelId -eq $current.SourceAppUserModelId) {
            return $session
        }
    }
    return $candidates[0]
}

$manager = $null
while ($null -ne ($line = [Console]::In.ReadLine())) {
    try {
        $parts = $line.Split("`t")
        if ($parts.Count -lt 3) {
            throw 'Expected command, position and label'
        }
        $command = $parts[0]
        $positionMs = [long]$parts[1]
        $label = $parts[2]
        if ($null -eq $manager) {
            $manager = Wait-WinRt ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]::RequestAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])
        }
        $session = Find-Session $manager $label
        if ($null -eq $session) {
            throw "No $label media session"
        }
        switch ($command) {
            'toggle' { $operation = $session.TryTogglePlayPauseAsync() }
            'play' { $operation = $session.TryPlayAsync() }
            'pause' { $operation = $session.TryPauseAsync() }
            'next' { $operation = $session.TrySkipNextAsync() }
            'previous' { $operation = $session.TrySkipPreviousAsync() }
            'seek' {
                if ($positionMs -lt 0) {
                    throw 'Seek needs a position'
                }
                # The session takes the position in 100 ns ticks.
                $operation = $session.TryChangePlaybackPositionAsync($positionMs * 10000)
            }
            default { throw "Unknown command: $command" }
        }
        if (-not (Wait-WinRt $operation ([bool]))) {
            throw "$($session.SourceAppUserModelId) rejected $command"
        }
        $answer = "OK`t$($session.SourceAppUserModelId)"
    } catch {
        $answer = "ERROR`t$(Get-Message $_)"
    }
    [Console]::Out.WriteLine($answer)
    [Console]::Out.Flush()
}
