# MusiMenu Windows media bridge (Windows PowerShell 5.1), started by WindowsMediaBridge.
# Prints the media session of the app that matches -ProviderLabel as one compressed JSON object a line,
# about twice a second: connected, error, source, title, artist, album, positionMs, durationMs, playing,
# artwork (base64 thumbnail, only when the track changes, empty otherwise).
param(
    [string]$ProviderLabel = 'Windows Media'
)

$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false

Add-Type -AssemblyName System.Runtime.WindowsRuntime
$null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType = WindowsRuntime]
$null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties, Windows.Media.Control, ContentType = WindowsRuntime]
$null = [Windows.Storage.Streams.IRandomAccessStreamWithContentType, Windows.Storage.Streams, ContentType = WindowsRuntime]
$null = [Windows.Storage.Streams.DataReader, Windows.Storage.Streams, ContentType = WindowsRuntime]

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

# Spotify: the Spotify app; YouTube Music and SoundCloud: their apps or a browser; Browser (or no label): any app.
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

# Prefers a playing session, then the one Windows calls current, then the first that matches.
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

function Get-Artwork($properties) {
    if ($null -eq $properties.Thumbnail) {
        return ''
    }
    $stream = Wait-WinRt ($properties.Thumbnail.OpenReadAsync()) ([Windows.Storage.Streams.IRandomAccessStreamWithContentType])
    try {
        $size = [uint32]$stream.Size
        if ($size -eq 0) {
            return ''
        }
        $reader = [Windows.Storage.Streams.DataReader]::new($stream.GetInputStreamAt(0))
        $loaded = Wait-WinRt ($reader.LoadAsync($size)) ([uint32])
        $bytes = New-Object byte[] $loaded
        $reader.ReadBytes($bytes)
        $reader.Dispose()
        return [Convert]::ToBase64String($bytes)
    } finally {
        $stream.Dispose()
    }
}

$manager = $null
$artworkKey = ''
$pendingArtworkKey = ''
$artworkTries = 0
while ($true) {
    try {
        if ($null -eq $manager) {
            $manager = Wait-WinRt ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]::RequestAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])
        }
        $session = Find-Session $manager $ProviderLabel
        if ($null -eq $session) {
            $state = [ordered]@{ connected = $false; error = "No $ProviderLabel media session" }
        } else {
            $source = [string]$session.SourceAppUserModelId
            $properties = Wait-WinRt ($session.TryGetMediaPropertiesAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
            $timeline = $session.GetTimelineProperties()
            $playing = [string]$session.GetPlaybackInfo().PlaybackStatus -eq 'Playing'
            $durationMs = [long]($timeline.EndTime - $timeline.StartTime).TotalMilliseconds
            $positionMs = [long]$timeline.Position.TotalMilliseconds
            # Apps report the position as of LastUpdatedTime; carry it forward while playing.
            if ($playing -and $timeline.LastUpdatedTime -gt [DateTimeOffset]::MinValue) {
                $positionMs += [long]([DateTimeOffset]::Now - $timeline.LastUpdatedTime).TotalMilliseconds
            }
            if ($durationMs -gt 0) {
                $positionMs = [Math]::Min($positionMs, $durationMs)
            }
            $positionMs = [Math]::Max([long]0, $positionMs)

            # Artwork goes out once per track; apps often set the thumbnail shortly after the title, so retry a few times.
            $artwork = ''
            $key = "$source`0$($properties.Title)`0$($properties.Artist)`0$($properties.AlbumTitle)"
            if ($key -ne $artworkKey) {
                if ($key -ne $pendingArtworkKey) {
                    $pendingArtworkKey = $key
                    $artworkTries = 0
                }
                try {
                    $artwork = Get-Artwork $properties
                } catch {
                    $artwork = ''
                }
                $artworkTries++
                if ($artwork -ne '' -or $artworkTries -ge 10) {
                    $artworkKey = $key
                }
            }

            $state = [ordered]@{
                connected = $true
                error = ''
                source = $source
                title = [string]$properties.Title
                artist = [string]$properties.Artist
                album = [string]$properties.AlbumTitle
                positionMs = $positionMs
                durationMs = $durationMs
                playing = $playing
                artwork = $artwork
            }
        }
    } catch {
        $state = [ordered]@{ connected = $false; error = (Get-Message $_) }
    }
    try {
        [Console]::Out.WriteLine((ConvertTo-Json -InputObject $state -Compress))
        [Console]::Out.Flush()
    } catch {
        # The game closed the pipe.
        exit 0
    }
    Start-Sleep -Milliseconds 500
}
